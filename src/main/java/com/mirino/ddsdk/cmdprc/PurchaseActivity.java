/*
 * Runs the in-app checkout screen: on start it sends three parallel requests (order preview for
 * the SKU, purchase pay methods, recharge amounts), whose OkHttp callbacks fill static fields.
 * Once all three have succeeded, the last one to finish puts PurchaseFragment into the main
 * layout. Later steps use the public methods: getPayTypeList("1") loads recharge methods and opens
 * RechargingFragment, startDropIn launches Adyen Drop-in, whose result comes back through
 * onNewIntent, and initBraintreeListener attaches a BraintreeFragment whose callbacks go to one
 * PaypalMessageListener. BitPay and Rapyd results come back in onActivityResult, and Rapyd orders
 * are queried once for their status before the result screen is shown.
 */
package com.mirino.ddsdk.cmdprc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.adyen.checkout.base.model.PaymentMethodsApiResponse;
import com.adyen.checkout.base.model.payments.Amount;
import com.adyen.checkout.card.CardConfiguration;
import com.adyen.checkout.core.api.Environment;
import com.adyen.checkout.core.exception.CheckoutException;
import com.adyen.checkout.core.log.Logger;
import com.adyen.checkout.dropin.DropIn;
import com.adyen.checkout.dropin.DropInConfiguration;
import com.mirino.ddsdk.cmdprc.bean.JsonRootBean;
import com.mirino.ddsdk.cmdprc.bean.PayMethod;
import com.mirino.ddsdk.cmdprc.bean.PayMethodOuter;
import com.mirino.ddsdk.cmdprc.bean.RechargingQuantity;
import com.mirino.ddsdk.cmdprc.bean.RechargingQuantityOuter;
import com.mirino.ddsdk.cmdprc.utils.NGGRequest;
import com.mirino.ddsdk.cmdprc.utils.ReplyUtil;
import com.mirino.ddsdk.cmdprc.utils.ToastUtil;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreePaymentResultListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Implements the Braintree listener interfaces so that a BraintreeFragment created with this
 * activity reports to it; each of those callbacks is only passed on to paypalMessageCall.
 */
public class PurchaseActivity extends AppCompatActivity implements PaymentMethodNonceCreatedListener,
        ConfigurationListener, BraintreeErrorListener, BraintreePaymentResultListener, BraintreeCancelListener {
    static final String TAG = PurchaseActivity.class.getSimpleName();
    public final static String BUY = "BUY";
    /**
     * Request codes that come back to onActivityResult: the 10x pair marks BitPay and the 11x pair
     * marks Rapyd, and in each pair the even code is a purchase and the odd code a recharge.
     */
    public static final int BITPAY_PURCHASE_REQUEST_CODE = 100;
    public static final int BITPAY_RECHARGNIG_REQUEST_CODE = 101;
    public static final int RAPYD_PURCHASE_REQUEST_CODE = 110;
    public static final int RAPYD_RECHARGNIG_REQUEST_CODE = 111;
    /**
     * Adyen region used outside preview builds; getPayTypeList overwrites it from the state of the
     * first sorted purchase method, and startDropIn reads it.
     */
    public static Environment environment = Environment.EUROPE;
    /**
     * Extra key whose presence onNewIntent treats as a finished Drop-in payment; its value is not
     * read.
     */
    private static final String RESULT_KEY = "payment_result";
    private static final String ERROR_REASON_KEY = "error_reason";
    private static final String ERROR_REASON_USER_CANCELED = "Canceled by user";
    public static final String CLIENT_KEY_TEST = "10001|YOUR_ADYEN_TEST_PUBLIC_KEY";
    public static final String CLIENT_KEY = "10001|YOUR_ADYEN_PUBLIC_KEY";
    /**
     * Created once by initBraintreeListener and reused afterwards; it stays null if creation
     * threw.
     */
    public BraintreeFragment mBraintreeFragment;
    /**
     * Static, so every instance shares these lists and other classes in the package can read them
     * without a reference to the activity; getPayTypeList fills the first for useType 2 and the
     * second for useType 1.
     */
    static List<PayMethod> payMethods = null;
    static List<PayMethod> rechargingMethods = null;
    /**
     * Sorted recharge amounts from showListData; getPayTypeList("1") hands this list to
     * RechargingFragment and only shows a toast when it is still null or empty.
     */
    public List<RechargingQuantity> quantityList = null;
    /**
     * Copied from the launching intent's extras in onCreate; a missing type or developerPayload
     * becomes an empty sequence.
     */
    static CharSequence sku;
    static CharSequence type;
    static CharSequence developerPayload;
    public static boolean hasPromotion;
    /**
     * Starts at "0", which hasPromotion reads as no discount, until beforeCreateShowData replies.
     */
    static String goodsDiscount = "0";
    static String marketingPrice; // 商品标称
    static String symbolSku; // 商品币种符号
    /**
     * Balance as the server's string, paired with symbolUser; both are set together in
     * getOderData.
     */
    static String userCash;
    static String symbolUser; // 余额币种符号
    /**
     * True only when the product and balance currency symbols match, as set in getOderData.
     */
    public static boolean canRecharge; // 是否可以充值
    /**
     * Read by onNewIntent to choose between the Purchase and Recharging result screens.
     */
    public static boolean isPurchase;
    /**
     * The purchase method shown as selected: balance if the server offers it, otherwise the first
     * after sorting.
     */
    static PayMethod checkedPayMethod = null;
    static PayMethod checkedRechargingMethod = null;
    /**
     * Set when the useType 1 method list has loaded successfully.
     */
    public static boolean rechargingMethodsOK;
    /**
     * Raised by onNewIntent for recharges and by getOrderPayStatus when an order is paid; this
     * class only sets it.
     */
    static boolean requestUserCash = false;
    protected boolean initPaypal = false;
    /**
     * Receives the forwarded Braintree callbacks; while it is null they are dropped.
     */
    private PaypalMessageListener paypalMessageCall = null;
    private View progress_overlay;
    // Set and read by three network callbacks on OkHttp's threads.
    private volatile boolean beforeCreateShowDataOK;
    private volatile boolean showListDataOK;
    private volatile boolean purchasePayTypeListOK;

    /**
     * Without a sku extra none of the requests start, and no fragment is placed. The three
     * requests run in parallel and may finish in any order, which is why each callback checks the
     * other two flags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Log.i("BillingService", "PurchaseActivity onCreate()");
        progress_overlay = findViewById(R.id.progress_overlay);
        if (getIntent().getExtras() != null && getIntent().hasExtra("sku")) {
            sku = getIntent().getExtras().getCharSequence("sku", "");
            type = getIntent().getExtras().getCharSequence("type", "");
            developerPayload = getIntent().getExtras().getCharSequence("developerPayload", "");
            getOderData(sku);
            getPayTypeList("2");
            getRechargingQuantityList();
        }


    }

    /**
     * Loads the recharge amounts. A failure is only logged, and showListDataOK then stays false,
     * so the three-flag gate in the other callbacks does not open.
     */
    private void getRechargingQuantityList() {
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/goodsRecharge/showListData", "");
        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v1/goodsRecharge/showListData onFailure: " + e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // string() consumes the whole body, so the text is kept in a local and parsed
                    // from there.
                    String responseBodyString = responseBody.string();
                    JsonObject reply = ReplyUtil.parse(responseBodyString);
                    if (reply == null) {
                        // Not the server's JSON, such as an error page: this fails like a lost connection.
                        onFailure(call, new IOException("Unexpected reply"));
                        return;
                    }
                    // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
                    // a RechargingQuantityOuter inside JsonRootBean instead of a plain map.
                    JsonRootBean<RechargingQuantityOuter> rechargingQuantity = new Gson().fromJson(reply,
                            new TypeToken<JsonRootBean<RechargingQuantityOuter>>() {
                            }.getType());
                    if (rechargingQuantity.getSuccess()) {
                        quantityList = rechargingQuantity.getData().getData();
                        // 排序
                        Collections.sort(quantityList);
                        // Each of the three callbacks sets its own flag and then checks the other
                        // two, so whichever finishes last shows PurchaseFragment; for example, if
                        // payTypeList and beforeCreateShowData are already done, this callback
                        // replaces the layout.
                        showListDataOK = true;
                        // isFinishing and isDestroyed keep the transaction off a closing activity;
                        // commitAllowingStateLoss lets it commit after onSaveInstanceState, where
                        // commit would throw IllegalStateException.
                        if (purchasePayTypeListOK && beforeCreateShowDataOK && !isFinishing()
                                && !isDestroyed() && getSupportFragmentManager() != null) {
                            getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, PurchaseFragment.newInstance("", "")).commitAllowingStateLoss();
                        }

                    } else {
                        // toastToMain is used because this runs on an OkHttp thread, not the UI
                        // thread.
                        ToastUtil.toastToMain(PurchaseActivity.this, rechargingQuantity.getCodeMsg());
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
    }

    /**
     * Returns the request body as UTF-8 text for the log lines. It returns an empty string when
     * there is no request, no body, or writing into the in-memory okio Buffer throws.
     */
    private String getRequestInfo(Request request) {
        String reqInfo = "";
        if (request == null) {
            return reqInfo;
        }
        RequestBody body = request.body();
        if (body == null) {
            return reqInfo;
        }
        try {
            okio.Buffer bufferedSink = new okio.Buffer();
            body.writeTo(bufferedSink);
            reqInfo = bufferedSink.readString(StandardCharsets.UTF_8);
            return reqInfo;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reqInfo;
    }

    /**
     * Fetches the order preview for sku: discount, listed price and its currency symbol, and the
     * user's balance and its symbol, all stored in static fields.
     */
    private void getOderData(CharSequence sku) {
        showProgressBar();
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/order/beforeCreateShowData", "channelName=" + BillingService.channelName + "&productId=" + sku);
        String requestInfo = getRequestInfo(request);
        Log.d(TAG, "getOderData Request : " + request + requestInfo);
        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "/v1/order/beforeCreateShowData onFailure: " + e.getMessage());
                // Each exit of this request hides the overlay shown above, including the
                // null-reply path that calls onFailure.
                hideProgressBar();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String beforeCreateShowDataString = responseBody.string();
                    Log.d(TAG, "/v1/order/beforeCreateShowData onResponse : " + beforeCreateShowDataString);
                    JsonObject showDataObject = ReplyUtil.parse(beforeCreateShowDataString);
                    if (showDataObject == null) {
                        // Not the server's JSON, such as an error page: this fails like a lost connection.
                        onFailure(call, new IOException("Unexpected reply"));
                        return;
                    }
                    boolean success = showDataObject.getAsJsonPrimitive("success").getAsBoolean();
                    if (success) {
                        JsonObject data = showDataObject.getAsJsonObject("data");
                        goodsDiscount = data.getAsJsonPrimitive("goodsDiscount").getAsString();
                        // For example, "0" or an empty value gives no promotion, and "10" gives
                        // one.
                        hasPromotion = !TextUtils.isEmpty(goodsDiscount) && !goodsDiscount.equals("0");
                        JsonObject appSkuInfo = data.getAsJsonObject("appSkuInfo").getAsJsonObject("data");
                        marketingPrice = appSkuInfo.getAsJsonPrimitive("price").getAsString();
                        symbolSku = appSkuInfo.getAsJsonPrimitive("symbol").getAsString();

                        JsonObject userData = data.getAsJsonObject("userData");
                        userCash = userData.getAsJsonPrimitive("userCash").getAsString();
                        symbolUser = data.getAsJsonObject("userData").getAsJsonPrimitive("symbol").getAsString();
                        // For example, "$" for both product and balance gives true, while "$"
                        // against "€" gives false.
                        canRecharge = symbolSku.equals(symbolUser);
                        beforeCreateShowDataOK = true;
                        if (purchasePayTypeListOK && showListDataOK && !isFinishing()
                                && !isDestroyed() && getSupportFragmentManager() != null) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.mainLayout, PurchaseFragment.newInstance("", "")).commitAllowingStateLoss();
                        }
                    }
                }
                // Reached after a successful reply, a false success flag and a null body alike.
                hideProgressBar();
            }
        });
    }

    /**
     * @param type 1 充值 2 购买
     */
    public void getPayTypeList(String type) {
        showProgressBar();
        // One endpoint serves both lists; only useType differs between purchase ("2", sent by
        // onCreate) and recharge ("1").
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/payment/payTypeList", "channelName=" + BillingService.channelName + "&flag=" + BillingService.version + "&useType=" + type + "&clientType=5");
        String requestInfo = getRequestInfo(request);
        Log.d(TAG, "getPayTypeList Request : " + request + requestInfo);
        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "/v1/payment/payTypeList onFailure: " + e.getMessage());
                hideProgressBar();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String respStr = responseBody.string();
                    Log.d(TAG, "getPayTypeList onResponse : " + respStr);
                    JsonObject reply = ReplyUtil.parse(respStr);
                    if (reply == null) {
                        // Not the server's JSON, such as an error page: this fails like a lost connection.
                        onFailure(call, new IOException("Unexpected reply"));
                        return;
                    }
                    JsonRootBean<PayMethodOuter> payMethodResponse = new Gson().fromJson(reply,
                            new TypeToken<JsonRootBean<PayMethodOuter>>() {
                            }.getType());
                    if (payMethodResponse.getSuccess()) {
                        // type here is the method parameter, which shadows the static field of the
                        // same name read from the intent.
                        if (type.equals("2")) {
                            purchasePayTypeListOK = true;
                            payMethods = payMethodResponse.getData().getData();
                            Collections.sort(payMethods);
                            if (!payMethods.isEmpty()) {
                                // The Adyen region comes from the first method after sorting; for
                                // example, state "AUSTRALIA" selects Environment.AUSTRALIA and any
                                // unlisted state falls back to EUROPE. An empty list keeps the
                                // previous environment.
                                String state = payMethods.get(0).getState();
                                switch (state) {
                                    case "UNITED_STATES":
                                        environment = Environment.UNITED_STATES;
                                        break;
                                    case "AUSTRALIA":
                                        environment = Environment.AUSTRALIA;
                                        break;
                                    default:
                                        environment = Environment.EUROPE;
                                        break;
                                }
                            }
                            // Preselect balance if offered; otherwise the first sorted method. An
                            // empty list selects nothing and leaves checkedPayMethod as it was.
                            boolean balanceChecked = false;
                            for (PayMethod payMethod : payMethods) {
                                if ("balance".equals(payMethod.getPayType())) {
                                    payMethod.setChecked(true);
                                    checkedPayMethod = payMethod;
                                    balanceChecked = true;
                                    break;
                                }
                            }
                            if (!balanceChecked && !payMethods.isEmpty()) {
                                payMethods.get(0).setChecked(true);
                                checkedPayMethod = payMethods.get(0);
                            }
                            // Same three-flag gate as in the other two callbacks.
                            if (beforeCreateShowDataOK && showListDataOK && !isFinishing() && !isDestroyed()
                                    && getSupportFragmentManager() != null) {
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.mainLayout, PurchaseFragment.newInstance("", ""))
                                        .commitAllowingStateLoss();
                            }
                        } else if (type.equals("1")) {
                            rechargingMethodsOK = true;
                            rechargingMethods = payMethodResponse.getData().getData();
                            Collections.sort(rechargingMethods);
                            // Recharge preselects braintreePayPal the same way and falls back to
                            // the first method.
                            boolean braintreePayPalChecked = false;
                            for (PayMethod payMethod : rechargingMethods) {
                                if ("braintreePayPal".equals(payMethod.getPayType())) {
                                    payMethod.setChecked(true);
                                    checkedRechargingMethod = payMethod;
                                    braintreePayPalChecked = true;
                                    break;
                                }
                            }
                            if (!braintreePayPalChecked && !rechargingMethods.isEmpty()) {
                                rechargingMethods.get(0).setChecked(true);
                                checkedRechargingMethod = rechargingMethods.get(0);
                            }
                            // The recharge screen needs the amounts from
                            // getRechargingQuantityList; if they are missing or empty, only a
                            // toast appears. addToBackStack lets Back return to the screen shown
                            // before.
                            if (getSupportFragmentManager() != null) {
                                if (quantityList == null || quantityList.isEmpty()) {
                                    ToastUtil.toastToMain(PurchaseActivity.this, "showListData returns an empty price list.");
                                } else {
                                    getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, RechargingFragment.newInstance("", "", quantityList)).addToBackStack("rechargingFragment").commitAllowingStateLoss();
                                }
                            }
                        }
                    }
                }
                hideProgressBar();
            }
        });
    }

    /**
     * Stores the listener on every call but creates the BraintreeFragment only on the first;
     * request is passed to newInstance as its authorization. An InvalidArgumentException goes
     * through onError, so it reaches the listener just stored.
     */
    public void initBraintreeListener(PaypalMessageListener listener, String request) {
        try {
            this.paypalMessageCall = listener;
            if (mBraintreeFragment == null) {
                mBraintreeFragment = BraintreeFragment.newInstance(this, request);
            }
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            onError(e);
        }
    }

    /**
     * Afterwards the Braintree callbacks still arrive here but are ignored until a listener is set
     * again.
     */
    public void destroyPayPalListener() {
        this.paypalMessageCall = null;
    }

    /**
     * amount is given in the currency's minor units, as Adyen amounts are; for example, 1099 with
     * "USD" means 10.99. Preview builds use the test client key and the TEST environment; other
     * builds use the live key and the region from getPayTypeList.
     */
    public void startDropIn(PaymentMethodsApiResponse paymentMethodsApiResponse, String currencyCode, int amount) {
        Logger.d(TAG, "startDropIn");

        CardConfiguration.Builder cardBuilder = new CardConfiguration.Builder(this,
                ApplicationSDK.preview ? CLIENT_KEY_TEST : CLIENT_KEY)
                .setShopperReference("cloud_sdk")
                .setShowStorePaymentField(false)
                .setEnvironment(ApplicationSDK.preview ? Environment.TEST : environment);
        DropInConfiguration.Builder dropInBuilder = new DropInConfiguration.Builder(this, BSDropInService.class).setEnvironment(ApplicationSDK.preview ? Environment.TEST : environment).addCardConfiguration(cardBuilder.build());
        Amount dropInAmount = new Amount();
        dropInAmount.setCurrency(currencyCode);
        dropInAmount.setValue(amount);
        // If the amount is rejected, a toast shows and Drop-in still starts without an amount.
        try {
            dropInBuilder.setAmount(dropInAmount);
        } catch (CheckoutException e) {
            Logger.e(TAG, "Amount " + dropInAmount + " not valid", e);
            ToastUtil.toastToMain(this, "Amount not valid");
        }
        // Drop-in delivers its result to this intent, which targets this activity with
        // FLAG_ACTIVITY_CLEAR_TOP so that activities above it in the task are cleared.
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dropInBuilder.setResultHandlerIntent(intent);

        DropIn.startPayment(this, paymentMethodsApiResponse, dropInBuilder.build());
    }

    // This method receives the payment response.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "onNewIntent");
        // Only the presence of RESULT_KEY is checked. isPurchase picks the result screen, and only
        // the recharge branch raises requestUserCash and adds the transaction to the back stack.
        if (intent != null && intent.hasExtra(RESULT_KEY)) {
            if (isPurchase) {
                ToastUtil.toastToMain(this, getString(R.string.Purchase_Successful));
                if (getSupportFragmentManager() != null) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Purchase", "")).commit();
                }
            } else {
                requestUserCash = true;
                ToastUtil.toastToMain(this, getString(R.string.Purchase_Successful));
                if (getSupportFragmentManager() != null) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Recharging", "")).addToBackStack("").commit();
                }
            }
        }
    }


    /**
     * Waits 2000 ms on the main looper, then asks the server once for the order's status; the
     * isPurchase parameter, which shadows the static field, picks /v1/order/query or
     * /v1/orderRecharge/query. A payStatus of "1" shows the result screen, any other value toasts
     * Payment_cancelled, and a false success flag toasts the server's codeMsg.
     */
    private void getOrderPayStatus(final String orderNo, boolean isPurchase) {
        showProgressBar();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + (isPurchase ? "/v1/order/query" : "/v1/orderRecharge/query"), "channelName=" + BillingService.channelName + "&flag=" + BillingService.version + "&orderNo=" + orderNo);
            String requestInfo = getRequestInfo(request);
            Log.d(TAG, "getOrderPayStatus Request : " + request + requestInfo);
            ApplicationSDK.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "getOrderPayStatus onFailure: " + e.getMessage());
                    hideProgressBar();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The overlay is hidden before parsing, so every reply path, including the
                    // null-reply fallback through onFailure, ends with it hidden.
                    hideProgressBar();
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String resp = responseBody.string();
                        Log.d(TAG, "getOrderPayStatus onResponse : " + resp);
                        JsonObject orderQueryResponse = ReplyUtil.parse(resp);
                        if (orderQueryResponse == null) {
                            // Not the server's JSON, such as an error page: this fails like a lost connection.
                            onFailure(call, new IOException("Unexpected reply"));
                            return;
                        }
                        boolean success = orderQueryResponse.getAsJsonPrimitive("success").getAsBoolean();
                        if (success) {
                            String orderPayStatus = orderQueryResponse.getAsJsonObject("data").get("payStatus").getAsString();
                            if (orderPayStatus.equals("1")) {
                                requestUserCash = true;
                                if (getSupportFragmentManager() != null) {
                                    getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.mainLayout, PurchaseResultFragment.newInstance(isPurchase ? "Purchase" : "Recharging", "")).addToBackStack("").commitAllowingStateLoss();
                                }
                            } else {
                                ToastUtil.toastToMain(PurchaseActivity.this, getString(R.string.Payment_cancelled));
                            }
                        } else {
                            ToastUtil.toastToMain(PurchaseActivity.this, orderQueryResponse.getAsJsonPrimitive("codeMsg").getAsString());
                        }
                    }
                }
            });
        }, 2000);
    }

    /**
     * Only RESULT_OK results are handled. BitPay results go straight to a result screen whose
     * argument says purchase or recharge. Rapyd results first query the order status, and only
     * when BillingService.orderNo is non-empty; for example, code 111 queries the recharge
     * endpoint.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: " + resultCode + " | " + requestCode);
        if (resultCode == RESULT_OK) {
            if (requestCode == BITPAY_PURCHASE_REQUEST_CODE || requestCode == BITPAY_RECHARGNIG_REQUEST_CODE) {
                if (getSupportFragmentManager() != null) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.mainLayout, PurchaseResultFragment.newInstance(requestCode == BITPAY_PURCHASE_REQUEST_CODE ? "BitpayPurchase" : "BitpayRecharging", "")).addToBackStack("").commit();
                }
            } else if ((requestCode == RAPYD_PURCHASE_REQUEST_CODE || requestCode == RAPYD_RECHARGNIG_REQUEST_CODE) && !BillingService.orderNo.isEmpty()) {
                getOrderPayStatus(BillingService.orderNo, requestCode == RAPYD_PURCHASE_REQUEST_CODE);
            }
        }
    }

    /**
     * This and the four Braintree callbacks below only forward to paypalMessageCall and do nothing
     * while it is null.
     */
    @Override
    public void onConfigurationFetched(Configuration configuration) {
        if (paypalMessageCall != null)
            paypalMessageCall.onConfigurationFetched(configuration);
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        if (paypalMessageCall != null)
            paypalMessageCall.onPaymentMethodNonceCreated(paymentMethodNonce);
    }


    @Override
    public void onError(Exception error) {
        if (paypalMessageCall != null)
            paypalMessageCall.onError(error);
    }

    @Override
    public void onBraintreePaymentResult(BraintreePaymentResult braintreePaymentResult) {
        if (paypalMessageCall != null)
            paypalMessageCall.onBraintreePaymentResult(braintreePaymentResult);
    }


    @Override
    public void onCancel(int requestCode) {
        if (paypalMessageCall != null)
            paypalMessageCall.onCancel(requestCode);
    }

    /**
     * When BillingService.needSendCanceled is set, the caller receives RESULT_OK with
     * RESPONSE_CODE 1; setResult has to come before super.finish to reach the caller.
     * overridePendingTransition(0, 0) turns off the exit animation.
     */
    @Override
    public void finish() {
        Log.i(TAG, "finish: ");
        if (BillingService.needSendCanceled) {
            Intent intent = new Intent();
            intent.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_OK, intent);
        }
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Both overlay methods post to the UI thread because OkHttp callbacks call them; on the main
     * thread, runOnUiThread runs the change at once.
     */
    public void showProgressBar() {
        runOnUiThread(() -> progress_overlay.setVisibility(View.VISIBLE));
    }

    public void hideProgressBar() {
        runOnUiThread(() -> progress_overlay.setVisibility(View.GONE));
    }

}
