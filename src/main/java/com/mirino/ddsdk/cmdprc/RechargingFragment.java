/*
 * Shows the recharge screen, where the player picks a preset amount or types a custom one, picks a
 * payment method and accepts the agreement before buying. newInstance must run before the view is
 * built, because it stores the preset list in a static field and onCreateView reads its first
 * entry. A purchase tap goes to orderRechargeCreate, which posts the order over OkHttp and,
 * depending on the pay type and the reply, opens a web checkout, the Adyen drop-in, or the
 * Braintree PayPal or card flow. PayPal callbacks then come back through the PaypalMessageListener
 * methods: a nonce leads to execPay, and a successful pay shows the result fragment. State is
 * shared through static fields here and on PurchaseActivity and BillingService, such as the
 * selected method, the order number and the initPaypal flag.
 */
package com.mirino.ddsdk.cmdprc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.adyen.checkout.base.model.PaymentMethodsApiResponse;
import com.mirino.ddsdk.cmdprc.bean.PayData;
import com.mirino.ddsdk.cmdprc.bean.PayMethod;
import com.mirino.ddsdk.cmdprc.bean.RechargingQuantity;
import com.mirino.ddsdk.cmdprc.bean.Result;
import com.mirino.ddsdk.cmdprc.dobuleclick.DoubleClickUtil;
import com.mirino.ddsdk.cmdprc.utils.NGGRequest;
import com.mirino.ddsdk.cmdprc.utils.ReplyUtil;
import com.mirino.ddsdk.cmdprc.utils.ToastUtil;
import com.mirino.ddsdk.cmdprc.view.TwoTextViewDrawable;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own buttons and for the item views of both adapters,
 * telling them apart by view id in onClick; it also receives the PayPal messages that
 * PurchaseActivity.initBraintreeListener is given.
 */
public class RechargingFragment extends Fragment implements View.OnClickListener, PaypalMessageListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = RechargingFragment.class.getSimpleName();

    /**
     * Static, so a selection made in one instance stays for the next one; while it is empty, the
     * checks that enable the purchase button keep it disabled.
     */
    public static String selectedPayMethodId = "";
    /**
     * Set only from a method marked checked in onCreateView or from a tapped method; purchase
     * compares it with "bitpay", and the order callback works from a copy taken when the request
     * is sent.
     */
    public static String selectedPayType;
    /**
     * "0" marks a custom amount: orderRechargeCreate sends the custom price only when this id
     * parses to 0.
     */
    private String selectedPayQuantityId = "0";
    /**
     * Amount text taken from tv_amount without the currency symbol at purchase time;
     * launchSinglePayment also uses it as the PayPal amount.
     */
    private String selectedPayCustomPrice = "0.00";
    private String mParam1;
    private String mParam2;

    private TextView tv_fake_amount, tv_amount, tv_recharging_rate, tv_off_value;
    private ImageView im_off_bg;
    private CheckBox checkbox_agreement;
    private RecyclerView recharging_quantity_list, recharging_method_list;
    private TwoTextViewDrawable btn_recharging_spinner;
    private PayMethodsListRecyclerViewAdapter payMethodsListRecyclerViewAdapter;

    private String payCurrency, payClientToken;
    /**
     * Filled from the order reply and passed on to the drop-in together with payCurrency.
     */
    private int realAmountMicros;
    /**
     * Last preset the player tapped; while it is null, the promotion display takes its market
     * price from the first preset.
     */
    private RechargingQuantity quantityClicked;
    /**
     * True after "Other Amount" is chosen, which turns off the promotion display and shows the
     * typed value as the amount.
     */
    private boolean inEditMode;
    private boolean allowPromptBitypayDialog = true;
    /**
     * Set when this screen is replaced by the card or result fragment, so that building the view
     * again on return keeps the chosen quantity instead of resetting it to the first preset.
     */
    private boolean fromNextFragment;
    private ViewGroup vg_bitpayPrompt;

    /**
     * Shared by every instance and set only by newInstance; onCreateView calls get(0), so the list
     * must hold at least one entry.
     */
    private static List<RechargingQuantity> quantityList;

    public RechargingFragment() {
    }

    /**
     * The list is stored statically rather than in the arguments Bundle, so it must be set before
     * onCreateView runs for this instance.
     */
    public static RechargingFragment newInstance(String param1, String param2, List<RechargingQuantity> list) {
        RechargingFragment fragment = new RechargingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        quantityList = list;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onStart() {
        // Clears BillingService.needSendCanceled each time the fragment starts.
        BillingService.needSendCanceled = false;
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // After the fragment's own teardown, the activity's destroyPayPalListener is called.
        super.onDestroy();
        ((PurchaseActivity)getActivity()).destroyPayPalListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_recharging, container, false);

        // A tap on the background reaches onClick, whose non-spinner branch hides the open
        // quantity list.
        v.findViewById(R.id.recharging_fragment_parent).setOnClickListener(this);

        v.findViewById(R.id.btn_return).setOnClickListener(this);
        tv_recharging_rate = v.findViewById(R.id.tv_recharging_rate);
        // With symbolUser "$", the label reads "(1$=1" followed by the Coin text and ")".
        String userUnit = "1" + PurchaseActivity.symbolUser;
        String coinUnit = "1" + getText(R.string.Coin);

        tv_recharging_rate.setText(String.format("(%s=%s)", userUnit, coinUnit));

        tv_fake_amount = v.findViewById(R.id.tv_fake_amount);
        im_off_bg = v.findViewById(R.id.im_off_bg);
        tv_off_value = v.findViewById(R.id.tv_off_value);
        // Discount of the first preset, shown as its complement: "80" gives 100 - 80 = 20 and the
        // text "-20"; text that is not a number leaves 0 and shows "-100".
        String discount = quantityList.get(0).getDiscount();
        int discountInt = 0;
        try {
            discountInt = Integer.parseInt(discount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String val = (100 - discountInt) + "";
        String valValue = String.format("-%s", val);
        tv_off_value.setText(valValue);

        tv_amount = v.findViewById(R.id.tv_amount);
        TextView btn_purchase = v.findViewById(R.id.btn_purchase);
        btn_purchase.setOnClickListener(this);

        btn_recharging_spinner = v.findViewById(R.id.btn_recharging_spinner);
        v.findViewById(R.id.btn_recharging_spinner).setOnClickListener(this);

        // Runs after every change to the amount field, including the programmatic setText calls
        // below and in onClick, and keeps the price labels and the purchase button in step with
        // it.
        btn_recharging_spinner.et_quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With a promotion, the typed or preset price appears as the struck price and the
                // market price as the real amount; with symbol "$", price "100" and market price
                // "80", the labels read "$100" and "$80", and "$80" is what purchase sends as the
                // custom price.
                if (PurchaseActivity.hasPromotion) {
                    tv_fake_amount.setText(PurchaseActivity.symbolUser + s);
                    if (quantityClicked != null) {
                        tv_amount.setText(PurchaseActivity.symbolUser + quantityClicked.getMarketPrice());
                    } else {
                        tv_amount.setText(PurchaseActivity.symbolUser + quantityList.get(0).getMarketPrice());
                    }
                    // A custom amount has no market price, so the promotion views are hidden and
                    // the typed value becomes the amount.
                    if (inEditMode) {
                        handlePromotion(false);
                        tv_amount.setText(PurchaseActivity.symbolUser + s);
                    } else {
                        handlePromotion(true);
                    }
                } else {
                    tv_amount.setText(PurchaseActivity.symbolUser + s);
                }
                // Empty text counts as 0, so clearing the field disables the button; only
                // non-empty text is parsed.
                int amount = 0;
                if (!s.toString().isEmpty()) {
                    amount = Integer.parseInt(s.toString());
                }
                // Only changes the button state when it needs to flip: an enabled button is
                // disabled at 0 or less, and a disabled one is enabled only with the agreement
                // checked, an amount above 0 and a method chosen.
                if (btn_purchase.isEnabled()) {
                    if (amount <= 0) {
                        btn_purchase.setEnabled(false);
                    }
                } else {
                    // The null check matters on the first pass, which comes from the setText
                    // below, before checkbox_agreement has been looked up.
                    if (checkbox_agreement != null && checkbox_agreement.isChecked()
                            && amount > 0 && !TextUtils.isEmpty(selectedPayMethodId)) {
                        btn_purchase.setEnabled(true);
                    }
                }
            }
        });
        // Fills in the first preset's price, which fires the watcher at once.
        btn_recharging_spinner.et_quantity.setText(quantityList.get(0).getPrice());

        recharging_quantity_list = v.findViewById(R.id.recharging_quantity_list);
        // Keeps the spinner's activated state matched to the list's visibility after each layout,
        // so every path that shows or hides the list also updates the spinner.
        recharging_quantity_list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newVis = recharging_quantity_list.getVisibility();
                if (newVis == View.GONE) {
                    btn_recharging_spinner.setActivated(false);
                } else if (newVis == View.VISIBLE) {
                    btn_recharging_spinner.setActivated(true);
                }
            }
        });
        recharging_quantity_list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter adds one extra row after the presets for a custom amount.
        recharging_quantity_list.setAdapter(new RechargingQuantityListRecyclerViewAdapter(quantityList));
        // 默认选择第一项
        if (!quantityList.isEmpty() && !fromNextFragment) {
            // Only on first creation; after returning from a later fragment, the quantity chosen
            // before is kept.
            selectedPayQuantityId = quantityList.get(0).getId();
        }

        recharging_method_list = v.findViewById(R.id.recharging_method_list);
        // Methods are laid out three per row.
        recharging_method_list.setLayoutManager(new GridLayoutManager(getContext(), 3));
        payMethodsListRecyclerViewAdapter = new PayMethodsListRecyclerViewAdapter();
        recharging_method_list.setAdapter(payMethodsListRecyclerViewAdapter);
        // The id and type of the method marked checked become the selection; if several are
        // marked, the last one wins.
        if (PurchaseActivity.rechargingMethods != null && PurchaseActivity.rechargingMethods.size() > 0) {
            for (PayMethod payMethod : PurchaseActivity.rechargingMethods) {
                if (payMethod.isChecked()) {
                    selectedPayMethodId = payMethod.getId();
                    selectedPayType = payMethod.getPayType();
                }
            }
        } else {
            // With no methods to choose from and nothing selected, the button starts disabled.
            if (TextUtils.isEmpty(selectedPayMethodId)) {
                btn_purchase.setEnabled(false);
            }
        }

        checkbox_agreement = v.findViewById(R.id.checkbox_agreement);
        checkbox_agreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the text watcher, this only tests that the amount text is not empty, not
                // that it is above 0.
                boolean quantityNotEmpty = !btn_recharging_spinner.et_quantity.getText().toString().isEmpty();
                btn_purchase.setEnabled(isChecked && quantityNotEmpty && !TextUtils.isEmpty(selectedPayMethodId));
                // Any change to the agreement box also closes the quantity list.
                recharging_quantity_list.setVisibility(View.GONE);
            }
        });
        v.findViewById(R.id.tv_agreement).setOnClickListener(this);

        // BitPay 支付提示
        allowPromptBitypayDialog = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean("allowPromptBitypayDialog", true);
        // The prompt preference is read from the "config" preferences file and defaults to showing
        // the prompt.
        vg_bitpayPrompt = v.findViewById(R.id.bitpay_prompt_dlglog);
        TextView btn_cancel = v.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vg_bitpayPrompt.setVisibility(View.GONE);
            }
        });
        TextView btn_confirm = v.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming the prompt hides it and then builds the same order that a direct
                // purchase would.
                vg_bitpayPrompt.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(tv_amount.getText().toString())) {
                    // Removes the currency symbol from the label, so "$80" becomes "80".
                    selectedPayCustomPrice = tv_amount.getText().toString().replace(PurchaseActivity.symbolUser, "");
                }
                // The method id is sent as the payType parameter, and a quantity id of "0" makes
                // the server use the custom price.
                orderRechargeCreate(Integer.parseInt(selectedPayMethodId), Integer.parseInt(selectedPayQuantityId), selectedPayCustomPrice);
            }
        });
        CheckBox checkbox_prompt = v.findViewById(R.id.checkbox_prompt);
        checkbox_prompt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked box means the prompt should not show again, so the stored flag is the
                // inverse of the box.
                allowPromptBitypayDialog = !isChecked;
                getActivity().getSharedPreferences("config", Context.MODE_PRIVATE)
                        .edit().putBoolean("allowPromptBitypayDialog", allowPromptBitypayDialog).apply();
            }
        });

        // Sets the first promotion state before the view is returned; the watcher has already run
        // once from the setText above.
        handlePromotion(PurchaseActivity.hasPromotion);

        return v;
    }

    /**
     * Shows or hides the struck price, the discount value and its background together.
     */
    private void handlePromotion(boolean hasPromotion) {
        if (hasPromotion) {
            tv_fake_amount.setVisibility(View.VISIBLE);
            tv_off_value.setVisibility(View.VISIBLE);
            im_off_bg.setVisibility(View.VISIBLE);
        } else {
            tv_fake_amount.setVisibility(View.GONE);
            tv_off_value.setVisibility(View.GONE);
            im_off_bg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The spinner toggles the quantity list, and any other click closes it, which then also
        // covers the background and item taps below.
        int id = v.getId();
        if (id == R.id.btn_recharging_spinner) {
            if (recharging_quantity_list.getVisibility() == View.VISIBLE) {
                recharging_quantity_list.setVisibility(View.GONE);
            } else if (recharging_quantity_list.getVisibility() == View.GONE) {
                recharging_quantity_list.setVisibility(View.VISIBLE);
            }
        } else {
            recharging_quantity_list.setVisibility(View.GONE);
        }
        if (id == R.id.recharging_fragment_parent) {
            if (recharging_quantity_list.getVisibility() == View.VISIBLE) {
                recharging_quantity_list.setVisibility(View.GONE);
            }
        } else if (id == R.id.btn_return) {
            // Returning pops the top entry from the activity's back stack.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack();
        } else if (id == R.id.item_recharge_list) { // 选择点数回调
            recharging_quantity_list.setVisibility(View.GONE);

            // Preset rows carry their RechargingQuantity as the tag; the "Other Amount" row gets
            // no tag in onBindViewHolder, so a tap on it takes the custom branch.
            Object tag = v.getTag();
            if (tag instanceof RechargingQuantity) {
                // inEditMode is cleared before setText so that the watcher shows the promotion
                // prices for this preset, and the field is locked because the preset fixes the
                // amount.
                inEditMode = false;
                RechargingQuantity q = (RechargingQuantity) tag;
                quantityClicked = q;
                selectedPayQuantityId = q.getId();
                btn_recharging_spinner.et_quantity.setText(q.getPrice());
                btn_recharging_spinner.et_quantity.setEnabled(false);
            } else {
                // inEditMode is set before setText("0"), so the watcher hides the promotion, shows
                // 0 as the amount and disables the button until a positive amount is typed.
                inEditMode = true;
                // 标记为自定义金额
                selectedPayQuantityId = "0";
                btn_recharging_spinner.et_quantity.setEnabled(true);
                btn_recharging_spinner.et_quantity.setText("0");
                btn_recharging_spinner.et_quantity.requestFocus();
                btn_recharging_spinner.et_quantity.selectAll();
                // Forces the soft keyboard open so that the selected 0 can be typed over at once.
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } else if (id == R.id.item_recharge_method) { // 支付方式选择回调
            // The tag is the PayMethod set in onBindViewHolder.
            PayMethod itemValue = (PayMethod) v.getTag();
            selectedPayMethodId = itemValue.getId();
            selectedPayType = itemValue.getPayType();
            // Tapping a method that is already checked returns at once, with no change to the
            // other flags and no refresh; otherwise it is marked checked here.
            for (PayMethod it : PurchaseActivity.rechargingMethods) {
                if (it.getId().equals(selectedPayMethodId)) {
                    if (it.isChecked()) {
                        return;
                    } else {
                        it.setChecked(true);
                    }
                }
            }
            // Every other method is then unchecked, so exactly one stays checked before the grid
            // is redrawn.
            for (PayMethod it : PurchaseActivity.rechargingMethods) {
                if (!it.getId().equals(selectedPayMethodId)) {
                    it.setChecked(false);
                }
            }
            payMethodsListRecyclerViewAdapter.notifyDataSetChanged();
        } else if (id == R.id.tv_agreement) {
            Uri uri;
            // The preview flag picks which terms page is opened in an outside viewer.
            if (ApplicationSDK.preview) {
                uri = Uri.parse("http://203.0.113.10:11000/web/webhtml/tuikuan/webhtml/html/login/terms.html");
            } else {
                uri = Uri.parse("http://user-center.example/html/login/terms.html");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (id == R.id.btn_purchase) {
            // Returns early whenever DoubleClickUtil.check reports true for this button's id.
            if (DoubleClickUtil.check(v.getId())) return;

            // For the "bitpay" type, while the prompt is allowed, only the overlay is shown; its
            // confirm button then creates the order.
            if (selectedPayType.equals("bitpay") && allowPromptBitypayDialog) {
                // BitPay 支付提示
                if (vg_bitpayPrompt != null) {
                    vg_bitpayPrompt.setVisibility(View.VISIBLE);
                }
            } else {
                // Same price extraction as the prompt's confirm button: the amount label without
                // the symbol, kept only when the label is not empty.
                if (!TextUtils.isEmpty(tv_amount.getText().toString())) {
                    selectedPayCustomPrice = tv_amount.getText().toString().replace(PurchaseActivity.symbolUser, "");
                }
                orderRechargeCreate(Integer.parseInt(selectedPayMethodId), Integer.parseInt(selectedPayQuantityId), selectedPayCustomPrice);
            }
        }
    }

    /**
     * Reads PurchaseActivity.rechargingMethods on every bind rather than holding a copy, so the
     * checked flags changed in onClick appear after notifyDataSetChanged.
     */
    private class PayMethodsListRecyclerViewAdapter extends RecyclerView.Adapter<PayMethodsListRecyclerViewAdapter.ViewHolder> {

        public PayMethodsListRecyclerViewAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_recharge_method, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            PayMethod payMethod = PurchaseActivity.rechargingMethods.get(position);
            holder.itemView.setTag(payMethod);
            // Picasso loads the method's logo into the icon asynchronously.
            Picasso.get().load(payMethod.getLogo()).into(holder.recharging_method_icon);
            // INVISIBLE rather than GONE, so the check mark keeps its space and items do not shift
            // when the selection moves.
            if (payMethod.isChecked()) {
                holder.recharging_method_label_checked.setVisibility(View.VISIBLE);
            } else {
                holder.recharging_method_label_checked.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return PurchaseActivity.rechargingMethods.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView recharging_method_icon;
            public final ImageView recharging_method_label_checked;

            public ViewHolder(View view) {
                super(view);
                // Each method item sends its clicks to the fragment's onClick, which dispatches by
                // the clicked view's id.
                view.setOnClickListener(RechargingFragment.this);
                recharging_method_icon = view.findViewById(R.id.recharging_method_icon);
                recharging_method_label_checked = view.findViewById(R.id.recharging_method_label_checked);
            }
        }
    }

    private class RechargingQuantityListRecyclerViewAdapter extends RecyclerView.Adapter<RechargingQuantityListRecyclerViewAdapter.ViewHolder> {

        private final List<RechargingQuantity> quantityList;

        public RechargingQuantityListRecyclerViewAdapter(List<RechargingQuantity> quantityList) {
            this.quantityList = quantityList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_recharge_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The position one past the last preset is the extra custom amount row.
            if (position == quantityList.size()) {
                // Other Amount(用户自定义金额类型)
                holder.tv_quantity.setText(R.string.Other_Amount);
            } else {
                RechargingQuantity itemValue = quantityList.get(position);
                holder.itemView.setTag(itemValue);
                holder.tv_quantity.setText(itemValue.getPrice());
            }
        }

        @Override
        public int getItemCount() {
            // One row more than the presets, for the custom amount.
            return quantityList.size() + 1;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final TextView tv_quantity;

            public ViewHolder(View view) {
                super(view);
                view.setOnClickListener(RechargingFragment.this);
                // The row's label is looked up under the id et_quantity.
                tv_quantity = view.findViewById(R.id.et_quantity);
            }
        }
    }

    /**
     * Posts the order with the channel name, the method id as payType, the quantity id as goodsId,
     * and the custom price only for goodsId 0; goodsId 5 sends "0.00", while goodsId 0 with "80"
     * sends "80".
     */
    private void orderRechargeCreate(int payType, int goodsId, String customPrice) {
        // Kept for the reply, which may come after the player has left this screen.
        PurchaseActivity activity = (PurchaseActivity) getActivity();
        activity.showProgressBar();
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/orderRecharge/create", "channelName=" + BillingService.channelName + "&payType=" + payType + "&goodsId=" + goodsId + "&customPrice=" + (goodsId == 0 ? customPrice : "0.00"));
        // Copied before the request, so switching methods while the request is in flight does not
        // change which branch the reply takes.
        String strPayType = RechargingFragment.selectedPayType;
        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v1/orderRecharge/create onFailure: " + e.getMessage());
                activity.hideProgressBar();
                ToastUtil.toastToMain(activity, activity.getString(R.string.Payment_time_out));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // Set only when the reply carries a client token; the Braintree steps run after
                // the progress bar is hidden, posted to the main looper.
                boolean braintreeHandle = false;
                if (body != null && getActivity() == null) {
                    // The player has left this screen: the recharge is not taken further.
                    body.close();
                } else if (body != null) {
                    String res = body.string();
                    Log.d(TAG, "orderRechargeCreate onResponse : " + res);
                    JsonObject resObj = ReplyUtil.parse(res);
                    if (resObj == null) {
                        // Not the server's JSON, such as an error page: this fails like a lost connection.
                        onFailure(call, new IOException("Unexpected reply"));
                        return;
                    }
                    // On success, the order number goes to BillingService.orderNo, where the nonce
                    // and configuration callbacks read it, and the currency and real amount go to
                    // fields used by the later payment step.
                    if (resObj.getAsJsonPrimitive("success").getAsBoolean()) {
                        JsonObject data = resObj.getAsJsonObject("data");
                        BillingService.orderNo = data.getAsJsonObject("orderData").getAsJsonPrimitive("orderNo").getAsString();
                        payCurrency = data.getAsJsonObject("orderData").getAsJsonPrimitive("currency").getAsString();
                        realAmountMicros = data.getAsJsonObject("orderData").getAsJsonPrimitive("realAmountMicros").getAsInt();
                        PayData payData = new Gson().fromJson(data.getAsJsonObject("payData"), PayData.class);
                        Result result = payData.getResult();
                        if (result != null) {
                            // The "bitpay" and "rapyd" types open the decoded redirect URL in
                            // WebViewActivity, started for result on the activity with separate
                            // request codes; if the currency, order number or URL is empty,
                            // nothing is opened.
                            if (strPayType.equals("bitpay")) {
                                String redirectUrl = result.getRedirectUrl();
                                if (!TextUtils.isEmpty(payCurrency) && !TextUtils.isEmpty(BillingService.orderNo) && !TextUtils.isEmpty(redirectUrl)) {
                                    String decode = URLDecoder.decode(redirectUrl, "UTF-8");
                                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("url", decode);
                                    getActivity().startActivityForResult(intent, PurchaseActivity.BITPAY_RECHARGNIG_REQUEST_CODE);
                                }
                            } else if (strPayType.equals("rapyd")) {
                                String redirectUrl = result.getRedirectUrl();
                                if (!TextUtils.isEmpty(payCurrency) && !TextUtils.isEmpty(BillingService.orderNo) && !TextUtils.isEmpty(redirectUrl)) {
                                    String decode = URLDecoder.decode(redirectUrl, "UTF-8");
                                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("url", decode);
                                    intent.putExtra("title", "Rapyd");
                                    getActivity().startActivityForResult(intent, PurchaseActivity.RAPYD_RECHARGNIG_REQUEST_CODE);
                                }
                            } else if (!TextUtils.isEmpty(result.getToken())) {
                                payClientToken = result.getToken();
                                braintreeHandle = true;
                            } else if (result.getPaymentMethods() != null) {
                                String resultJson = new Gson().toJson(payData.getResult());
                                PaymentMethodsApiResponse paymentMethodsApiResponse = null;
                                try {
                                    paymentMethodsApiResponse = PaymentMethodsApiResponse.SERIALIZER.deserialize(new JSONObject(resultJson));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                PurchaseActivity.isPurchase = false;
                                ((PurchaseActivity)getActivity()).startDropIn(paymentMethodsApiResponse, payCurrency, realAmountMicros);
                            } else {
                                ToastUtil.toastToMain(getActivity(), "Error parameter");
                            }
                        } else {
                            ToastUtil.toastToMain(getActivity(), "Error result is null");
                        }
                    } else {
                        // A refused order shows the server's codeMsg text.
                        ToastUtil.toastToMain(getActivity(), resObj.getAsJsonPrimitive("codeMsg").getAsString());
                    }
                }
                // Reached for every reply that is not passed on to onFailure, which hides the
                // progress bar itself.
                activity.hideProgressBar();

                // Needs an order number and a currency as well as the token; the follow-up is
                // posted to the main looper, where the fragment transactions and the listener
                // setup run.
                if (braintreeHandle && !TextUtils.isEmpty(BillingService.orderNo) && !TextUtils.isEmpty(payCurrency)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // On the first Braintree use, initPaypal is still false: PayPal only
                            // registers this fragment as listener, and the payment starts later
                            // from onConfigurationFetched, while a card order first shows the card
                            // fragment and registers that fragment instead.
                            if (!((PurchaseActivity)getActivity()).initPaypal) {
                                if (strPayType.equals("braintreePayPal")) {
                                    // 当进入 PayPal 界面时，初始化 PayPal 的监听事件
                                    ((PurchaseActivity)getActivity()).initBraintreeListener(RechargingFragment.this, payClientToken);
                                } else if (strPayType.equals("braintreeCreditCard")) {
                                    CreditCardFragment creditCardFragment = CreditCardFragment.newInstance("Recharging", "");
                                    if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                        // 当进入 CreditCard 界面时,先替换 fragment, 然后再初始化其监听事件
                                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, creditCardFragment).addToBackStack("Recharging").commitAllowingStateLoss();
                                        ((PurchaseActivity)getActivity()).initBraintreeListener(creditCardFragment, payClientToken);
                                        fromNextFragment = true;
                                    }
                                }
                            } else if (strPayType.equals("braintreePayPal")) {
                                launchSinglePayment();
                            } else if (strPayType.equals("braintreeCreditCard")) {
                                if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, CreditCardFragment.newInstance("Recharging", ""))
                                            .addToBackStack("Recharging").commitAllowingStateLoss();
                                    fromNextFragment = true;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    public void launchSinglePayment() {
        // Requests a one-time "sale" PayPal payment for selectedPayCustomPrice in the order's
        // currency, through the activity's mBraintreeFragment.
        PayPalRequest request = new PayPalRequest(selectedPayCustomPrice).currencyCode(payCurrency).intent("sale");
        PayPal.requestOneTimePayment(((PurchaseActivity)getActivity()).mBraintreeFragment, request);
    }

    /**
     * Sends the order number and the nonce to the pay endpoint; the nonce is put into the
     * extraData JSON by string concatenation, so "abc" gives extraData={"nonce":"abc"}.
     */
    private void execPay(String nonce, String orderNo) {
        // Kept for the reply, which may come after the player has left this screen.
        PurchaseActivity activity = (PurchaseActivity) getActivity();
        activity.showProgressBar();
        // execPay 支付逻辑
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/pay/execPay", "orderNo=" + orderNo + "&extraData={\"nonce\":\"" + nonce + "\"}");
        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v1/pay/execPay onFailure: " + e.getMessage());
                activity.hideProgressBar();
                ToastUtil.toastToMain(activity, activity.getString(R.string.Payment_time_out));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String res = response.body().string();
                    Log.i(TAG, "支付結果 =>  " + res);
                    JsonObject resObj = ReplyUtil.parse(res);
                    if (resObj == null) {
                        // Not the server's JSON, such as an error page: this fails like a lost connection.
                        onFailure(call, new IOException("Unexpected reply"));
                        return;
                    }
                    // A successful pay shows the result fragment, and the return skips the second
                    // hideProgressBar below.
                    if (resObj.getAsJsonPrimitive("success").getAsBoolean()) {
                        Log.i(TAG, "支付成功 ~ ");
                        activity.hideProgressBar();
                        // This flag is set before the result screen is shown, on the activity
                        // even if the player has left this screen.
                        PurchaseActivity.requestUserCash = true;
                        if (activity.getSupportFragmentManager() != null) {
                            activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Recharging", ""))
                                    .addToBackStack("").commitAllowingStateLoss();
                            // Marks that this screen was left for a later fragment, so its chosen
                            // quantity is kept on return.
                            fromNextFragment = true;
                        }
                        return;
                    } else {
                        ToastUtil.toastToMain(activity, resObj.getAsJsonPrimitive("codeMsg").getAsString());
                    }
                }
                // Reached when the server refuses the pay or the reply has no body.
                activity.hideProgressBar();
            }
        });
    }

    @Override
    public void onConfigurationFetched(Configuration configuration) {
        // Called when the Braintree configuration has arrived; only the first call in an
        // activity's life does anything.
        Log.i(TAG, "onConfigurationFetched => " + configuration.toJson());
        if (!(((PurchaseActivity)getActivity()).initPaypal)) {
            ((PurchaseActivity)getActivity()).initPaypal = true;
            // Setting initPaypal sends later orders down the direct launch path; the payment
            // starts here only when an order number exists and the selected method id is "2".
            if (!BillingService.orderNo.isEmpty() && selectedPayMethodId.equals("2")) {
                new Handler(Looper.getMainLooper()).post(this::launchSinglePayment);
            }
        }
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        Log.i(TAG, "onPaymentMethodNonceCreated");
        // The nonce is handed to execPay on the main looper together with the current order
        // number; with no order number it is dropped.
        String nonce = paymentMethodNonce.getNonce();
        if (!BillingService.orderNo.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                execPay(nonce, BillingService.orderNo);
            });
        }
    }

    @Override
    public void onError(Exception error) {
        Log.i(TAG, "Error received (" + error.getClass() + ") : " + error.getMessage() + " | " + error.toString());
        ToastUtil.toastToMain(getActivity(), error.getMessage());
        ((PurchaseActivity)getActivity()).hideProgressBar();
    }

    @Override
    public void onBraintreePaymentResult(BraintreePaymentResult result) {
        // The result is only logged; payment goes on through the nonce callback.
        Log.i(TAG, "Braintree Payment Result received: " + result.getClass().getSimpleName());
    }

    @Override
    public void onCancel(int requestCode) {
        // A cancel only logs its request code and shows the cancelled message.
        Log.i(TAG, "onCancel => " + requestCode);
        ToastUtil.toastToMain(getActivity(), getString(R.string.Payment_cancelled));
    }
}
