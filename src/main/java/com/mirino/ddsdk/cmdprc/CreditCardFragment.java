package com.mirino.ddsdk.cmdprc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirino.ddsdk.cmdprc.utils.NGGRequest;
import com.mirino.ddsdk.cmdprc.utils.ReplyUtil;
import com.mirino.ddsdk.cmdprc.utils.ToastUtil;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.cardform.OnCardFormFieldFocusedListener;
import com.braintreepayments.cardform.OnCardFormSubmitListener;
import com.braintreepayments.cardform.utils.CardType;
import com.braintreepayments.cardform.view.CardEditText;
import com.braintreepayments.cardform.view.CardForm;
import com.braintreepayments.cardform.view.ExpirationDateEditText;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Card-entry screen: tokenizes the card through Braintree, then posts the nonce with the order
 * number to /v1/pay/execPay. The host activity must be a PurchaseActivity, because every callback
 * casts getActivity() to it.
 */
public class CreditCardFragment extends Fragment implements OnCardFormFieldFocusedListener,
        OnCardFormSubmitListener, View.OnClickListener, PaypalMessageListener, TextWatcher {
    private final String TAG = CreditCardFragment.class.getSimpleName();

    /**
     * ARG_PARAM1 holds the action ("Purchase" or "Recharging") and ARG_PARAM2 the order number.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String action;
    private String orderNo;

    /**
     * The host, kept for the Braintree and payment replies, which may come after the player has
     * left this screen.
     */
    private PurchaseActivity mActivity;

    private Configuration mConfiguration;
    private String mDeviceData;

    private View btn_purchase;

    private CardType mCardType;
    private CardForm card_form;

    private CardEditText cardEditText;
    private ExpirationDateEditText expirationDateEditText;


    public CreditCardFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param action  action.
     * @param orderNo orderNo.
     * @return A new instance of fragment CreditCardFragment.
     */
    public static CreditCardFragment newInstance(String action, String orderNo) {
        CreditCardFragment fragment = new CreditCardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, action);
        args.putString(ARG_PARAM2, orderNo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, action and orderNo stay null, so use newInstance to create this
        // fragment.
        if (getArguments() != null) {
            action = getArguments().getString(ARG_PARAM1);
            orderNo = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_credit_card, container, false);
        mActivity = (PurchaseActivity) getActivity();

        view.findViewById(R.id.btn_return).setOnClickListener(this);

        card_form = view.findViewById(R.id.card_form);
        card_form.setVisibility(View.VISIBLE);

        card_form.setOnFormFieldFocusedListener(this);
        card_form.setOnCardFormSubmitListener(this);

        cardEditText = card_form.getCardEditText();
        cardEditText.addTextChangedListener(this);

        expirationDateEditText = card_form.getExpirationDateEditText();
        expirationDateEditText.addTextChangedListener(this);

        btn_purchase = view.findViewById(R.id.btn_purchase);
        btn_purchase.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The form is set up again on every resume. Card number, expiry and CVV are required, the
        // cardholder name is disabled, and postal code and mobile number are optional.
        card_form.cardRequired(true)
                .cardholderName(CardForm.FIELD_DISABLED)
                .expirationRequired(true)
                .cvvRequired(true)
                .postalCodeRequired(false)
                .mobileNumberRequired(false)
                .actionLabel("Purchase")
                .setup(getActivity());
    }

    @Override
    public void onCardFormFieldFocused(View field) {
        // Nothing is done until the host has created its Braintree fragment.
        if(((PurchaseActivity) getActivity()).mBraintreeFragment == null){
            return;
        }

        // The card type is recomputed only when focus moves to a field other than the card number
        // and a number has been entered.
        if (!(field instanceof CardEditText) && !TextUtils.isEmpty(card_form.getCardNumber())) {
            CardType cardType = CardType.forCardNumber(card_form.getCardNumber());
            if (mCardType != cardType) {
                mCardType = cardType;
            }
        }
    }

    @Override
    public void onCardFormSubmit() {
        onPurchase();
    }

    /**
     * Shows the progress bar and starts tokenizing. The result arrives later through
     * onPaymentMethodNonceCreated or onError.
     */
    public void onPurchase() {
        ((PurchaseActivity)getActivity()).showProgressBar();

        CardBuilder cardBuilder = new CardBuilder()
                .cardNumber(card_form.getCardNumber())
                .expirationMonth(card_form.getExpirationMonth())
                .expirationYear(card_form.getExpirationYear())
                .cvv(card_form.getCvv())
                .postalCode(card_form.getPostalCode());

        Card.tokenize(((PurchaseActivity)getActivity()).mBraintreeFragment, cardBuilder);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_purchase) {
            onPurchase();
        } else if (view.getId() == R.id.btn_return) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack();
        }
    }

    @Override
    public void onConfigurationFetched(Configuration configuration) {
        // Configuration events that arrive while this fragment is not on screen are ignored, and
        // no device data is collected for them.
        if (!isVisible()){
            return;
        }
        mConfiguration = configuration;

        card_form.cardRequired(true)
                .cardholderName(CardForm.FIELD_DISABLED)
                .expirationRequired(true)
                .cvvRequired(true)
                .postalCodeRequired(false)
                .mobileNumberRequired(false)
                .actionLabel("Purchase")
                .setup(getActivity());

        // Device data arrives asynchronously. Until it does, mDeviceData is null, and string
        // concatenation in execPay sends the text "null".
        DataCollector.collectDeviceData(((PurchaseActivity)getActivity()).mBraintreeFragment, new BraintreeResponseListener<String>() {
            @Override
            public void onResponse(String deviceData) {
                mDeviceData = deviceData;
            }
        });
    }

    @Override
    public void onError(Exception error) {
        Log.i(TAG, "Error received (" + error.getClass() + ") : " + error.getMessage() + " | " + error.toString());

        // Hides the progress bar that onPurchase showed, so the user can try again.
        ToastUtil.toastToMain(mActivity, error.getMessage());
        mActivity.hideProgressBar();
    }

    @Override
    public void onBraintreePaymentResult(BraintreePaymentResult paymentResult) {
        Log.i(TAG, "onBraintreePaymentResult: ");
    }

    @Override
    public void onCancel(int requestCode) {
        Log.i(TAG, "onCancel: " + requestCode);

        ToastUtil.toastToMain(getActivity(), getString(R.string.Payment_cancelled));
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        mActivity.showProgressBar();

        String nonce = paymentMethodNonce.getNonce();
        // "Purchase" pays the order passed in the arguments. Any other action pays
        // BillingService.orderNo, and nothing is sent when that is empty.
        if (action.equals("Purchase")) {
            // Posted to the main looper because execPay first updates the progress bar.
            new Handler(Looper.getMainLooper()).post(() -> execPay(nonce, orderNo));
        } else {
            if(!BillingService.orderNo.isEmpty()){
                new Handler(Looper.getMainLooper()).post(() -> execPay(nonce, BillingService.orderNo));
            }
        }
    }

    private void execPay(String nonce, String orderNo) {
        mActivity.showProgressBar();

        String url = ApplicationSDK.baseUrl + "/v1/pay/execPay";
        // Form body with a JSON extraData. For example, orderNo A1, deviceData D and nonce n give
        // orderNo=A1&deviceData=D&extraData={"nonce":"n"}.
        String params = "orderNo=" + orderNo + "&deviceData="+mDeviceData+"&extraData={\"nonce\":\"" + nonce + "\"}";
        Request mRequest = new NGGRequest().getRequest(url, params);

        // OkHttp runs these callbacks on a worker thread, not the main thread.
        ApplicationSDK.client.newCall(mRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v1/pay/execPay onFailure: " + e.getMessage());
                mActivity.hideProgressBar();

                ToastUtil.toastToMain(mActivity, mActivity.getString(R.string.Payment_time_out));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mActivity.hideProgressBar();

                ResponseBody body = response.body();
                if(body != null) {
                    // string() consumes the body, so it can be read only once.
                    String resp = body.string();
                    JsonObject object = ReplyUtil.parse(resp);
                    if (object == null) {
                        // Not the server's JSON, such as an error page: this fails like a lost connection.
                        onFailure(call, new IOException("Unexpected reply"));
                        return;
                    }

                    // The server reply must carry a boolean "success". On false, it must also
                    // carry a string "codeMsg".
                    boolean success = object.getAsJsonPrimitive("success").getAsBoolean();

                    if (success) {
                        // A successful payment with any action other than "Purchase" or
                        // "Recharging" shows nothing and leaves this screen open.
                        if (action.equals("Purchase")) {

                            ToastUtil.toastToMain(mActivity, mActivity.getString(R.string.Purchase_Successful));
                            if (mActivity.getSupportFragmentManager() != null) {
                                FragmentManager fm = mActivity.getSupportFragmentManager();
                                fm.beginTransaction()
                                        .replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Purchase", ""))
                                        .addToBackStack("").commitAllowingStateLoss();
                            }

                        } else if (action.equals("Recharging")) {

                            ToastUtil.toastToMain(mActivity, mActivity.getString(R.string.Purchase_Successful));
                            // Set before switching screens so the activity knows the user's cash
                            // needs to be requested again.
                            PurchaseActivity.requestUserCash = true;
                            if (mActivity.getSupportFragmentManager() != null) {
                                mActivity.getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Recharging", ""))
                                        .addToBackStack("").commitAllowingStateLoss();
                            }
                        }
                    } else {
                        String codeMsg = object.getAsJsonPrimitive("codeMsg").getAsString();
                        ToastUtil.toastToMain(mActivity, codeMsg);

                        // Waits one second before finishing so the error toast can appear first.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> mActivity.finish(), 1000);
                    }
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The button follows the card number and expiry date. CVV validity is not checked.
        btn_purchase.setEnabled(cardEditText.isValid() && expirationDateEditText.isValid());
    }
}
