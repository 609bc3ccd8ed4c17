/*
 * Shows the purchase screen for one product: the calling app's icon and label, the price, the
 * player's balance, a grid of pay methods and an agreement checkbox, which together decide whether
 * the purchase button is enabled. Most state is shared through static fields on PurchaseActivity
 * and BillingService, such as the selected pay method, price, balance, sku and order number, which
 * this fragment both reads and writes. Pressing purchase posts to the order-create endpoint. The
 * reply either completes the purchase at once and returns purchase data as the activity result, or
 * starts an outside payment: a web view for bitpay and rapyd, a Braintree card form or PayPal, or
 * Adyen drop-in. For PayPal this fragment is the listener: the fetched configuration starts the
 * one-time payment, the returned nonce goes to the execPay endpoint, and success replaces this
 * screen with the result screen.
 */
package com.mirino.ddsdk.cmdprc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.adyen.checkout.base.model.PaymentMethodsApiResponse;
import com.mirino.ddsdk.cmdprc.bean.GetBuyIntentTypeAdapter;
import com.mirino.ddsdk.cmdprc.bean.INAPP_PURCHASE_DATA;
import com.mirino.ddsdk.cmdprc.bean.OrderData;
import com.mirino.ddsdk.cmdprc.bean.OrderDataOuter;
import com.mirino.ddsdk.cmdprc.bean.PayData;
import com.mirino.ddsdk.cmdprc.bean.PayMethod;
import com.mirino.ddsdk.cmdprc.bean.RechargingQuantity;
import com.mirino.ddsdk.cmdprc.bean.Result;
import com.mirino.ddsdk.cmdprc.dobuleclick.DoubleClickUtil;
import com.mirino.ddsdk.cmdprc.utils.NGGRequest;
import com.mirino.ddsdk.cmdprc.utils.ReplyUtil;
import com.mirino.ddsdk.cmdprc.utils.ToastUtil;
import com.mirino.ddsdk.cmdprc.view.TextViewDrawable;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
 * All clickable views share the single onClick below, which branches on view id. The PayPal
 * listener methods are called back once the activity's Braintree setup has been given this
 * fragment through initBraintreeListener.
 */
public class PurchaseFragment extends Fragment implements View.OnClickListener, PaypalMessageListener {
    public static final String TAG = PurchaseFragment.class.getSimpleName();
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Grid of pay methods that works as a drop-down under spinner_method: it is shown and hidden
     * by setting VISIBLE or GONE.
     */
    private RecyclerView purchase_method_list;
    private PayMethodsListRecyclerViewAdapter payMethodsListRecyclerViewAdapter;

    private TextView tv_game_tittle;
    private ImageView iv_game_icon;
    private TextView tv_symbol_sku;
    private TextView tv_total_price;
    private TextView tv_balance;
    private TextView tv_symbol_user;
    private TextView tv_insufficient_balance;
    private TextView btn_purchase;

    /**
     * TextViewDrawable exposes its tv_text and iv_icon children as fields, which this class sets
     * directly.
     */
    private TextViewDrawable spinner_method;
    private TextViewDrawable btn_recharge;
    private CheckBox checkbox_agreement;

    /**
     * Exactly one of layout_sale and place_holder is visible, chosen once in onCreateView from
     * PurchaseActivity.hasPromotion.
     */
    private ViewGroup layout_sale;
    private View place_holder;
    private TextView tv_promotion;

    // braintree 所需
    private String currency;
    /**
     * Filled from each order-create reply. realAmount and currency feed the PayPal request, and
     * realAmountMicros is handed to Adyen drop-in.
     */
    private String realAmount;
    private int realAmountMicros;

    /**
     * Set to true only in onCreateView, when BillingService.variant equals "sandbox" in any letter
     * case, and never reset. When true, several of the button checks below skip the balance
     * comparison.
     */
    private boolean isSandboxEnv;//當前是否為測試環境

    // bitpay 提示對話框所需
    private boolean allowPromptBitypayDialog = true;
    /**
     * Overlay inside this layout rather than a separate dialog. It is shown before a bitpay
     * purchase while allowPromptBitypayDialog is true, and its confirm button goes on to
     * createOrder.
     */
    private ViewGroup vg_bitpayPrompt;

    public PurchaseFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments go into a Bundle so the framework can hand them back in onCreate when it
     * recreates the fragment through the empty constructor.
     */
    public static PurchaseFragment newInstance(String param1, String param2) {
        Log.i(TAG, "newInstance: ");
        PurchaseFragment fragment = new PurchaseFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ");
        // Arguments are null when the fragment was built with the constructor rather than
        // newInstance; both strings then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onStart() {
        // Set again on every start, including when the player comes back from a payment web view
        // or any other activity.
        BillingService.needSendCanceled = true;
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        // This is the only place that sets isSandboxEnv, so the sandbox state is fixed for the
        // life of this fragment instance.
        if(BillingService.variant.equalsIgnoreCase("sandbox")){
            isSandboxEnv = true;
        }
        View view = inflater.inflate(R.layout.fragment_purchase, container, false);
        // 設置產品資訊
        view.findViewById(R.id.purchase_fragment_parent).setOnClickListener(this);
        iv_game_icon = view.findViewById(R.id.iv_game_icon);
        tv_game_tittle = view.findViewById(R.id.tv_game_tittle);
        // Must run after iv_game_icon and tv_game_tittle are found, because it writes into both.
        getAndSetGameInfo();

        tv_symbol_sku = view.findViewById(R.id.tv_symbol_sku);
        // Symbol and price are strings prepared by PurchaseActivity before this fragment is shown;
        // they are displayed as given.
        tv_symbol_sku.setText(PurchaseActivity.symbolSku);
        tv_total_price = view.findViewById(R.id.tv_total_price);
        tv_total_price.setText(PurchaseActivity.marketingPrice);

        // 設置支付方式
        spinner_method = view.findViewById(R.id.spinner_method);
        // With no method preselected, the spinner keeps the text from the layout.
        if(PurchaseActivity.checkedPayMethod != null) {
            spinner_method.tv_text.setText(PurchaseActivity.checkedPayMethod.getName());
        }
        spinner_method.setOnClickListener(this);
        purchase_method_list = view.findViewById(R.id.purchase_method_list);
        // Keeps the spinner's activated state matched to the grid after each layout pass, so every
        // path that hides or shows the grid updates the spinner without doing it itself. An
        // INVISIBLE grid leaves the state unchanged.
        purchase_method_list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                int newVis = purchase_method_list.getVisibility();
                if( newVis == View.GONE) {
                    spinner_method.setActivated(false);
                } else if(newVis == View.VISIBLE){
                    spinner_method.setActivated(true);
                }
            }
        });
        // Three methods per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        purchase_method_list.setLayoutManager(gridLayoutManager);
        payMethodsListRecyclerViewAdapter = new PayMethodsListRecyclerViewAdapter();
        purchase_method_list.setAdapter(payMethodsListRecyclerViewAdapter);

        layout_sale = view.findViewById(R.id.layout_sale);
        place_holder = view.findViewById(R.id.place_holder);
        tv_promotion = view.findViewById(R.id.tv_promotion);
        if (PurchaseActivity.hasPromotion) {
            layout_sale.setVisibility(View.VISIBLE);
            place_holder.setVisibility(View.GONE);
            // The cast assumes this fragment always runs inside PurchaseActivity; the same
            // assumption is made wherever getActivity is cast below.
            List<RechargingQuantity> quantityList = ((PurchaseActivity) getActivity()).quantityList;
            String discountStr = quantityList == null || quantityList.isEmpty() ? null : quantityList.get(0).getDiscount();
            int discount = 0;
            try{
                discount = Integer.parseInt(discountStr);
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
            // The badge shows the remaining percentage, not the discount. For example, a discount
            // of "20" shows 80. Only the first quantity entry is read, and a discount that fails
            // to parse, or no quantity list, counts as 0, so the badge shows 100.
            int sale = 100 - discount;
            tv_promotion.setText(String.valueOf(sale));
        } else {
            layout_sale.setVisibility(View.GONE);
            place_holder.setVisibility(View.VISIBLE);
        }

        tv_balance = view.findViewById(R.id.tv_balance);
        tv_balance.setText(PurchaseActivity.userCash);
        tv_symbol_user = view.findViewById(R.id.tv_symbol_user);
        tv_symbol_user.setText(PurchaseActivity.symbolUser);
        btn_recharge = view.findViewById(R.id.btn_recharge);
        // When recharge is not allowed, the button gets no click listener and is only tinted grey.
        // It is never disabled, so it still looks pressable apart from the colour.
        if (PurchaseActivity.canRecharge) {
            btn_recharge.setOnClickListener(this);
        } else {
            btn_recharge.tv_text.setTextColor(0xffcdcdcd);
            btn_recharge.iv_icon.setColorFilter(0xffcdcdcd);
        }
        tv_insufficient_balance = view.findViewById(R.id.tv_insufficient_balance);
        btn_purchase = view.findViewById(R.id.btn_purchase);
        btn_purchase.setOnClickListener(this);
        checkbox_agreement = view.findViewById(R.id.checkbox_agreement);
        // checkbox是否勾選 购买按钮是否可点击 insufficient是否显示
        // With no pay method selected, the button stays disabled.
        if (PurchaseActivity.checkedPayMethod != null && PurchaseActivity.checkedPayMethod.getPayType().equals("balance")) {
            // Both amounts are parsed from strings each time. For example, price "4.99" and cash
            // "5.00" give 4.99 <= 5.0, so with the box ticked the button is enabled. This first
            // check does not consult isSandboxEnv; onResume applies the sandbox rule right
            // afterwards.
            if ((Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash))
                    && checkbox_agreement.isChecked()) {
                // 用户余额>=商品价格&勾选  -> 购买按钮可点击 insufficient不显示
                btn_purchase.setEnabled(true);
                tv_insufficient_balance.setVisibility(View.INVISIBLE);
            } else {
                // 用户余额<商品价格||没有勾选  -> 购买按钮不可点击 insufficient显示
                btn_purchase.setEnabled(false);
                tv_insufficient_balance.setVisibility(View.VISIBLE);
            }
        } else {
            // For a non-balance method the button is enabled only when the box is ticked;
            // otherwise the button and hint keep the state from the layout.
            if (PurchaseActivity.checkedPayMethod != null && checkbox_agreement.isChecked()) {
                // 勾选  -> 购买按钮可点击 insufficient不显示
                btn_purchase.setEnabled(true);
                tv_insufficient_balance.setVisibility(View.INVISIBLE);
            }
        }
        // Unticking always disables the button, but the insufficient-balance hint still reflects
        // the balance, so it can stay visible while unticked. With no pay method selected, ticking
        // counts as unticked.
        checkbox_agreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A tick with no method selected falls through to the unticked branch below, so
                // the button stays disabled.
                if (isChecked && PurchaseActivity.checkedPayMethod != null) {
                    // 如果勾选
                    if (PurchaseActivity.checkedPayMethod.getPayType().equals("balance")) {
                        // 如果是余额支付
                        if ((Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash))
                                || isSandboxEnv) {
                            // 如果用户余额>=商品价格或是测试环境  -> 购买按钮可点击 insufficient不显示
                            btn_purchase.setEnabled(true);
                            tv_insufficient_balance.setVisibility(View.INVISIBLE);
                        } else {
                            // 如果用户余额<商品价格  -> 购买按钮不可点击 insufficient显示
                            btn_purchase.setEnabled(false);
                            tv_insufficient_balance.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // 如果非余额支付  -> 购买按钮可点击 insufficient不显示
                        btn_purchase.setEnabled(true);
                        tv_insufficient_balance.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // 如果没有勾选 ->购买按钮不可点击
                    btn_purchase.setEnabled(false);
                    // The hint is computed from the balance alone, plus the sandbox bypass, so it
                    // can show while the button is disabled only because of the checkbox.
                    if (PurchaseActivity.checkedPayMethod != null && PurchaseActivity.checkedPayMethod.getPayType().equals("balance")) {
                        if ((Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash))
                                || isSandboxEnv) {
                            tv_insufficient_balance.setVisibility(View.INVISIBLE);
                        } else {
                            tv_insufficient_balance.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tv_insufficient_balance.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        // Opens the terms page through onClick.
        TextView tv_agreement = view.findViewById(R.id.tv_agreement);
        tv_agreement.setOnClickListener(this);

        //获取提示bitpay对话框的显示状态
        allowPromptBitypayDialog = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("allowPromptBitypayDialog",true);
        //bitpay对话框
        vg_bitpayPrompt = view.findViewById(R.id.bitpay_prompt_dlglog);
        TextView btn_cancel = view.findViewById(R.id.btn_cancel);
        // Cancel only hides the overlay; no order is created.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vg_bitpayPrompt.setVisibility(View.GONE);
            }
        });
        TextView btn_confirm = view.findViewById(R.id.btn_confirm);
        // Confirm calls createOrder directly and so skips the bitpay check in onClick, which keeps
        // the overlay from reappearing for this purchase.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vg_bitpayPrompt.setVisibility(View.GONE);
                createOrder();
            }
        });
        CheckBox checkbox_prompt = view.findViewById(R.id.checkbox_prompt);
        checkbox_prompt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox means "don't ask again", so the stored flag is its inverse. It is
                // written on every change, and apply() saves it in the background.
                allowPromptBitypayDialog = !isChecked;
                getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                        .putBoolean("allowPromptBitypayDialog",allowPromptBitypayDialog).apply();
            }
        });
        return view;
    }

    /**
     * Reads the icon and label of the app named by BillingService.packageName, not of this SDK.
     * Any failure, such as the package not being installed, is only printed, and both views keep
     * their layout content.
     */
    private void getAndSetGameInfo(){
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(BillingService.packageName, 0);
            //设置logo
            Drawable icon = applicationInfo.loadIcon(packageManager);
            iv_game_icon.setImageDrawable(icon);

            // The label is read through a second lookup that returns the same app's information.
            PackageInfo packageInfo = packageManager.getPackageInfo(BillingService.packageName, 0);
            CharSequence title = packageInfo.applicationInfo.loadLabel(packageManager);
            tv_game_tittle.setText(title); //set the title
            // A TextView scrolls as a marquee only while selected, so this lets a long title
            // scroll if the layout gives it marquee ellipsizing.
            tv_game_tittle.setSelected(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        // The flag is cleared before the request goes out, so another resume while the request is
        // still running does not send a second one.
        if (PurchaseActivity.requestUserCash) { // 需要刷新用户余额
            // Kept for the reply, which may come after this screen has left its activity.
            PurchaseActivity activity = (PurchaseActivity) getActivity();
            activity.showProgressBar();
            PurchaseActivity.requestUserCash = false;
            // Asks for the display data for this channel and sku. Only data.userData.userCash is
            // used, and it overwrites PurchaseActivity.userCash.
            Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/order/beforeCreateShowData",
                    "channelName=" + BillingService.channelName
                            + "&productId=" + PurchaseActivity.sku);
            ApplicationSDK.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On failure the old balance stays on screen; only the progress bar is hidden.
                    Log.i(TAG, "/v1/order/beforeCreateShowData onFailure: " + e.getMessage());
                    activity.hideProgressBar();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        JsonObject root = ReplyUtil.parse(responseBody.string());
                        if (root == null) {
                            // Not the server's JSON, such as an error page: this fails like a lost connection.
                            onFailure(call, new IOException("Unexpected reply"));
                            return;
                        }
                        // A reply with success false changes nothing except hiding the progress
                        // bar further down.
                        if (root.getAsJsonPrimitive("success").getAsBoolean()) {
                            JsonObject data = root.getAsJsonObject("data");
                            JsonObject userData = data.getAsJsonObject("userData");
                            PurchaseActivity.userCash = userData.getAsJsonPrimitive("userCash").getAsString();
                            // OkHttp calls back on a worker thread, so the view updates are posted
                            // to the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The view fields are only null if onCreateView never ran.
                                    if (tv_balance != null) {
                                        tv_balance.setText(PurchaseActivity.userCash);
                                    }
                                    // 判断商品价格 ordertotal 与用户余额的大小
                                    // Only the balance method depends on the balance, and the
                                    // button also needs the agreement ticked.
                                    if (btn_purchase != null && PurchaseActivity.checkedPayMethod != null
                                            && PurchaseActivity.checkedPayMethod.getPayType().equals("balance")) {
                                        if ((Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash))
                                                || isSandboxEnv) {
                                            // 用户余额>=商品价格||是测试环境 设置购买按钮可点击 insufficient balance提示隐藏
                                            btn_purchase.setEnabled(checkbox_agreement.isChecked());
                                            tv_insufficient_balance.setVisibility(View.INVISIBLE);
                                        } else {
                                            // 用户余额<商品价格 设置购买按钮不可点击 insufficient balance提示显示
                                            btn_purchase.setEnabled(false);
                                            tv_insufficient_balance.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        }
                    }
                    // Reached for every reply that parsed, including success false and an empty
                    // body. The unparseable case returns earlier and hides the bar through
                    // onFailure, so the bar is hidden exactly once on each path.
                    activity.hideProgressBar();
                }
            });
        }
        //当前为测试环境 设置购买按钮可点击 insufficient balance提示隐藏
        // The agreement and a selected pay method still decide.
        if(isSandboxEnv){
            btn_purchase.setEnabled(checkbox_agreement.isChecked() && PurchaseActivity.checkedPayMethod != null);
            tv_insufficient_balance.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.purchase_fragment_parent) {
            if (purchase_method_list.getVisibility() == View.VISIBLE) {
                purchase_method_list.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.spinner_method) {
            if (purchase_method_list.getVisibility() == View.VISIBLE) {
                purchase_method_list.setVisibility(View.GONE);
            } else if (purchase_method_list.getVisibility() == View.GONE) {
                purchase_method_list.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.item_purchase_method) {
            // The PayMethod was put on the item as its tag in onBindViewHolder.
            PayMethod payMethod = (PayMethod) v.getTag();
            // The selection is stored before the already-checked test, so choosing the current
            // method again still reassigns it, to an object with the same id.
            PurchaseActivity.checkedPayMethod = payMethod;
            // Methods are matched by id. Picking the method that is already checked returns early:
            // the grid collapses after 100 ms, and neither the adapter nor the button state is
            // refreshed.
            for (PayMethod temp : PurchaseActivity.payMethods) {
                if (temp.getId().equals(payMethod.getId())) {
                    if (temp.isChecked()) {
                        // 已是当前支付方式 只收起列表
                        new Handler().postDelayed(() -> {
                            purchase_method_list.setVisibility(View.GONE);
                        }, 100);
                        return;
                    }
                    temp.setChecked(true);
                }
            }
            // Second pass that clears the checked flag of every method whose id differs from the
            // chosen one, so after both passes only entries with the chosen id stay checked.
            for (PayMethod temp : PurchaseActivity.payMethods) {
                if (!temp.getId().equals(payMethod.getId())) {
                    temp.setChecked(false);
                }
            }
            // The adapter reads payMethods directly, so the check marks redraw only after this
            // notify.
            payMethodsListRecyclerViewAdapter.notifyDataSetChanged();
            spinner_method.tv_text.setText(payMethod.getName());
            // 延迟收起支付方式列表
            new Handler().postDelayed(() -> {
                purchase_method_list.setVisibility(View.GONE);
                // 判断1.是否为余额支付 2.是否勾选用户服务协议 3.用户余额>=商品价格  再决定购买按钮是否可点击
                //判断是否当前为余额支付方式
                if (PurchaseActivity.checkedPayMethod.getPayType().equals("balance")) {
                    //判断是否勾选用户服务协议
                    if (checkbox_agreement.isChecked()) {
                        //判断用户当前余额是否大于商品价格
                        if ((Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash))
                                || isSandboxEnv) {
                            btn_purchase.setEnabled(true);
                            tv_insufficient_balance.setVisibility(View.INVISIBLE);
                        } else {
                            btn_purchase.setEnabled(false);
                            tv_insufficient_balance.setVisibility(View.VISIBLE);
                        }
                    } else {
                        btn_purchase.setEnabled(false);
                        //判断用户当前余额是否大于商品价格
                        if (Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash)) {
                            tv_insufficient_balance.setVisibility(View.INVISIBLE);
                        } else {
                            tv_insufficient_balance.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // 非余额支付 如果已勾选 购买按钮可点击
                    if (checkbox_agreement.isChecked()) {
                        btn_purchase.setEnabled(true);
                        tv_insufficient_balance.setVisibility(View.INVISIBLE);
                    } else {
                        btn_purchase.setEnabled(false);
                        tv_insufficient_balance.setVisibility(View.INVISIBLE);
                    }
                }
            }, 100);
        } else if (v.getId() == R.id.tv_agreement) {
            Uri uri;
            // ApplicationSDK.preview chooses between the two terms pages. The page opens in
            // whichever app handles ACTION_VIEW for that link.
            if (ApplicationSDK.preview) {
                uri = Uri.parse("http://203.0.113.10:11000/web/webhtml/tuikuan/webhtml/html/login/terms.html");
            } else {
                uri = Uri.parse("http://user-center.example/html/login/terms.html");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_purchase) {
            // Returns without doing anything when DoubleClickUtil.check reports a repeated tap on
            // this id.
            if (DoubleClickUtil.check(v.getId())) {
                return;
            }
            // bitpay 支付前先弹出提示对话框
            if (PurchaseActivity.checkedPayMethod.getPayType().equals("bitpay") && allowPromptBitypayDialog) {
                if (vg_bitpayPrompt != null) {
                    vg_bitpayPrompt.setVisibility(View.VISIBLE);
                }
                return;
            }
            createOrder();
        } else if (v.getId() == R.id.btn_recharge) {
            if (DoubleClickUtil.check(v.getId())) {
                return;
            }
            ((PurchaseActivity) getActivity()).getPayTypeList("1");
        }
    }

    // 下单
    private void createOrder(){
        // Kept for the reply, which may come after the player has left this screen.
        PurchaseActivity activity = (PurchaseActivity) getActivity();
        // Shows progress, then creates the order. payType is the method's id, not its getPayType
        // value, and the build variant and developer payload travel with the request.
        activity.showProgressBar();
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/order/create",
                "channelName=" + BillingService.channelName
                        + "&productId=" + PurchaseActivity.sku
                        + "&payType=" + PurchaseActivity.checkedPayMethod.getId()
                        + "&dev=" + BillingService.variant
                        + "&developerPayload=" + PurchaseActivity.developerPayload);
        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v1/order/create onFailure: " + e.getMessage());
                activity.hideProgressBar();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Hidden first, so every reply leaves the bar hidden whatever branch follows.
                activity.hideProgressBar();
                ResponseBody responseBody = response.body();
                // getActivity returning null means the fragment has left its activity; the body is
                // closed and the reply is not acted on.
                if (responseBody != null && getActivity() == null) {
                    // The player has left this screen: the order is not taken further.
                    responseBody.close();
                } else if (responseBody != null) {
                    String result = responseBody.string();
                    Log.i(TAG, "/v1/order/create : " + result);
                    JsonObject root = ReplyUtil.parse(result);
                    if (root == null) {
                        // Not the server's JSON, such as an error page: this fails like a lost connection.
                        onFailure(call, new IOException("Unexpected reply"));
                        return;
                    }
                    // On success, data is mapped by Gson into OrderDataOuter. The order number
                    // goes into BillingService.orderNo, where the Braintree callbacks below read
                    // it, and currency and amounts go into fields for the payment steps.
                    if (root.getAsJsonPrimitive("success").getAsBoolean()) {
                        JsonObject data = root.getAsJsonObject("data");
                        //使用gson將data自動解析成實體類符合data格式的bean
                        Gson gson = new Gson();
                        OrderDataOuter orderDataOuter = gson.fromJson(data, OrderDataOuter.class);
                        OrderData orderData = orderDataOuter.getOrderData();
                        BillingService.orderNo = orderDataOuter.getOrderNo();
                        currency = orderDataOuter.getCurrency();
                        realAmount = orderDataOuter.getRealAmount();
                        realAmountMicros = orderDataOuter.getRealAmountMicros();
                        PayData payData = orderDataOuter.getPayData();
                        // isPullPay 0 means no outside payment step is needed. The result intent
                        // carries RESPONSE_CODE, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE, the
                        // extras used by Play in-app billing buy results. Values other than 0 and
                        // 1 lead to no action.
                        if (payData.getIsPullPay() == 0) {
                            // isPullPay == 0   直接完成支付
                            INAPP_PURCHASE_DATA purchaseData = orderData.getINAPP_PURCHASE_DATA();
                            // The purchase data is written back to a JSON string through
                            // GetBuyIntentTypeAdapter rather than Gson's default field mapping.
                            Gson purchaseDataGson = new GsonBuilder()
                                    .registerTypeAdapter(INAPP_PURCHASE_DATA.class, new GetBuyIntentTypeAdapter())
                                    .create();
                            String purchaseDataStr = purchaseDataGson.toJson(purchaseData, INAPP_PURCHASE_DATA.class);
                            Intent intent = new Intent();
                            intent.putExtra("RESPONSE_CODE", orderData.getRESPONSE_CODE());
                            intent.putExtra("INAPP_PURCHASE_DATA", purchaseDataStr);
                            intent.putExtra("INAPP_DATA_SIGNATURE", orderData.getINAPP_DATA_SIGNATURE());
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            ToastUtil.toastToMain(getActivity(), getString(R.string.Purchase_Successful));
                            // Replaced without a back stack entry, so Back from the result screen
                            // does not return here.
                            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Purchase", ""))
                                        .commitAllowingStateLoss();
                            }
                        } else if (payData.getIsPullPay() == 1) { // isPullPay == 1   需拉起第三方支付
                            // A null result leaves the pull-pay reply unhandled, with the progress
                            // bar already hidden.
                            Result res = payData.getResult();
                            if (res != null) {
                                // The branch follows the selected method's pay type, but the
                                // Braintree and Adyen branches are chosen by which fields the
                                // result carries.
                                String type = PurchaseActivity.checkedPayMethod.getPayType();
                                if (type.equals("bitpay")) {
                                    String redirectUrl = res.getRedirectUrl();
                                    // Opens the page only when currency, order number, amount and
                                    // redirect URL are all non-empty; otherwise nothing happens.
                                    if (!TextUtils.isEmpty(currency) && !TextUtils.isEmpty(BillingService.orderNo) && !TextUtils.isEmpty(realAmount) && !TextUtils.isEmpty(redirectUrl)) {
                                        // The server sends the redirect URL encoded, so it is
                                        // decoded as UTF-8 before loading.
                                        redirectUrl = URLDecoder.decode(redirectUrl, "UTF-8");
                                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("url", redirectUrl);
                                        // Started for a result from the activity, so
                                        // PurchaseActivity receives the outcome under the bitpay
                                        // request code.
                                        getActivity().startActivityForResult(intent, PurchaseActivity.BITPAY_PURCHASE_REQUEST_CODE);
                                    }
                                } else if (type.equals("rapyd")) {
                                    String redirectUrl = res.getRedirectUrl();
                                    // Same rule as bitpay: all four values must be non-empty
                                    // before the page opens.
                                    if (!TextUtils.isEmpty(currency) && !TextUtils.isEmpty(BillingService.orderNo) && !TextUtils.isEmpty(realAmount) && !TextUtils.isEmpty(redirectUrl)) {
                                        redirectUrl = URLDecoder.decode(redirectUrl, "UTF-8");
                                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("url", redirectUrl);
                                        intent.putExtra("title", "Rapyd");
                                        // A separate request code lets PurchaseActivity tell a
                                        // rapyd result from a bitpay one.
                                        getActivity().startActivityForResult(intent, PurchaseActivity.RAPYD_PURCHASE_REQUEST_CODE);
                                    }
                                } else if (!TextUtils.isEmpty(res.getToken())) {// braintree payments
                                    // A non-empty token selects Braintree; the token is the client
                                    // token that initBraintreeListener is given.
                                    String clientToken = res.getToken();
                                    if (type.equals("braintreeCreditCard")) {
                                        // 使用内置 Credit Card Fragment
                                        CreditCardFragment creditCardFragment = CreditCardFragment.newInstance("Purchase", BillingService.orderNo);
                                        // The card form is added to the back stack under
                                        // "Purchase", so Back returns to this screen. The activity
                                        // then wires Braintree to the card fragment, not to this
                                        // one.
                                        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                            getActivity().getSupportFragmentManager().beginTransaction()
                                                    .replace(R.id.mainLayout, creditCardFragment)
                                                    .addToBackStack("Purchase")
                                                    .commitAllowingStateLoss();
                                            ((PurchaseActivity) getActivity()).initBraintreeListener(creditCardFragment, clientToken);
                                        }
                                    } else if (type.equals("braintreePayPal")) {
                                        // 使用官方的 Paypal Fragment
                                        // 监听聲明寫在此類上面
                                        if (!TextUtils.isEmpty(currency) && !TextUtils.isEmpty(BillingService.orderNo) && !TextUtils.isEmpty(realAmount)) {
                                            ((PurchaseActivity) getActivity()).initBraintreeListener(PurchaseFragment.this, clientToken);
                                        }
                                    }
                                    // 上面和Paypal通信有2個參數要用到 realAmount（paypal支付金額）currency（paypal 支付幣種）
                                } else if (res.getPaymentMethods() != null) { // adyen drop-in
                                    // The result is turned back into JSON so Adyen's own
                                    // serializer can build its response object. If that fails,
                                    // null is passed on to startDropIn.
                                    String json = gson.toJson(payData.getResult());
                                    PaymentMethodsApiResponse paymentMethodsApiResponse = null;
                                    try {
                                        paymentMethodsApiResponse = PaymentMethodsApiResponse.SERIALIZER.deserialize(new JSONObject(json));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Set before drop-in starts so PurchaseActivity can tell that
                                    // the drop-in result belongs to a purchase.
                                    PurchaseActivity.isPurchase = true;
                                    ((PurchaseActivity) getActivity()).startDropIn(paymentMethodsApiResponse,currency,realAmountMicros);
                                }
                            }

                        }
                    } else {
                        // A failed order shows the server's codeMsg, then closes the activity one
                        // second later on the main looper.
                        ToastUtil.toastToMain(getActivity(), root.getAsJsonPrimitive("codeMsg").getAsString());
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // 下单失败 关闭页面
                            activity.finish();
                        }, 1000);
                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationFetched(Configuration configuration) {
        // The activity's initPaypal flag lets the PayPal payment start at most once per activity,
        // even if the configuration is fetched again. It starts only when an order number exists
        // and the selected method's id is "2".
        Log.i(TAG, "onConfigurationFetched => " + configuration.toJson());
        if (!((PurchaseActivity) getActivity()).initPaypal) {
            ((PurchaseActivity) getActivity()).initPaypal = true;
            if (!BillingService.orderNo.isEmpty() && PurchaseActivity.checkedPayMethod.getId().equals("2")) {
                // Posted to the main looper because launchSinglePayment uses the activity's
                // Braintree fragment.
                new Handler(Looper.getMainLooper()).post(this::launchSinglePayment);
            }
        }
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        Log.i(TAG, "onPaymentMethodNonceCreated => " + paymentMethodNonce.getNonce());
        String nonce = paymentMethodNonce.getNonce();
        // The nonce is sent only when an order number exists; with an empty one the nonce is
        // dropped.
        if (!BillingService.orderNo.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> execPay(nonce,BillingService.orderNo));
        }
    }

    @Override
    public void onError(Exception error) {
        // Server-side Braintree errors show their error response; all other errors show their
        // message. Both paths hide the progress bar.
        if (error instanceof ErrorWithResponse) {
            ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;
            Log.i(TAG, "braintree onError: " + errorWithResponse.getErrorResponse());
            ToastUtil.toastToMain(getActivity(), errorWithResponse.getErrorResponse());
        } else {
            Log.i(TAG, "Error received (" + error.getClass() + ") : " + error.getMessage() + " | " + error.toString());
            ToastUtil.toastToMain(getActivity(), error.getMessage());
        }
        ((PurchaseActivity) getActivity()).hideProgressBar();
    }

    @Override
    public void onBraintreePaymentResult(BraintreePaymentResult braintreePaymentResult) {
        // Only logged; the payment continues through onPaymentMethodNonceCreated.
        Log.i(TAG, "Braintree Payment Result received: " + braintreePaymentResult.getClass().getSimpleName());
    }

    @Override
    public void onCancel(int requestCode) {
        // A cancelled payment only shows a toast; the order and the screen are left as they are.
        Log.i(TAG, "onCancel => " + requestCode);
        ToastUtil.toastToMain(getActivity(), getString(R.string.Payment_cancelled));
    }

    public void launchSinglePayment() {
        // Amount and currency come from the last order-create reply, so this only makes sense
        // after createOrder has succeeded. "sale" requests immediate capture.
        PayPalRequest request = new PayPalRequest(realAmount)
                .currencyCode(currency)
                .intent("sale");
        // Uses the Braintree fragment held by PurchaseActivity, which initBraintreeListener sets
        // up.
        PayPal.requestOneTimePayment(((PurchaseActivity)getActivity()).mBraintreeFragment, request);
    }

    private void execPay(String nonce, String orderNo) {
        // Kept for the reply, which may come after the player has left this screen.
        PurchaseActivity activity = (PurchaseActivity) getActivity();
        activity.showProgressBar();
        // The nonce is sent as a small JSON object in extraData next to the order number.
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/pay/execPay",
                "orderNo=" + orderNo
                        + "&extraData={\"nonce\":\"" + nonce + "\"}");
        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v1/pay/execPay onFailure: " + e.getMessage());
                activity.hideProgressBar();
                // A lost connection and an unparseable reply both end here, with the same timeout
                // message.
                ToastUtil.toastToMain(activity, activity.getString(R.string.Payment_time_out));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String result = responseBody.string();
                    Log.i(TAG, "支付結果 =>  " + result);
                    JsonObject root = ReplyUtil.parse(result);
                    if (root == null) {
                        // Not the server's JSON, such as an error page: this fails like a lost connection.
                        onFailure(call, new IOException("Unexpected reply"));
                        return;
                    }
                    // On success the result screen is added to the back stack. The early return
                    // skips the final hide, which has already run above.
                    if (root.getAsJsonPrimitive("success").getAsBoolean()) {
                        Log.i(TAG, "支付成功 ~ ");
                        activity.hideProgressBar();
                        ToastUtil.toastToMain(activity, activity.getString(R.string.Purchase_Successful));
                        if(getActivity() !=null && getActivity().getSupportFragmentManager() != null){
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Purchase", ""))
                                    .addToBackStack("")
                                    .commitAllowingStateLoss();
                        }
                        return;
                    } else {
                        // On failure the server's message is shown and the player stays on this
                        // screen; the bar is hidden below.
                        ToastUtil.toastToMain(activity, root.getAsJsonPrimitive("codeMsg").getAsString());
                    }
                }
                activity.hideProgressBar();
            }
        });
    }

    /**
     * Reads PurchaseActivity.payMethods directly instead of holding its own copy, so any change to
     * that list must be followed by a notify call.
     */
    private class PayMethodsListRecyclerViewAdapter extends RecyclerView.Adapter<PayMethodsListRecyclerViewAdapter.ViewHolder> {

        public PayMethodsListRecyclerViewAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_purchase_method, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            PayMethod payMethod = PurchaseActivity.payMethods.get(position);
            // The tag is what onClick reads to find which method was tapped.
            holder.itemView.setTag(payMethod);
            try {
                // Picasso loads the logo in the background. Exceptions thrown while starting the
                // load are printed, and the icon keeps whatever it showed before.
                Picasso.get().load(payMethod.getLogo()).into(holder.purchase_method_icon);
            }catch (Exception e){
                e.printStackTrace();
            }
            // INVISIBLE rather than GONE keeps the mark's space, so items keep the same size
            // whether checked or not.
            if (payMethod.isChecked()) {
                holder.purchase_method_label_checked.setVisibility(View.VISIBLE);
            } else {
                holder.purchase_method_label_checked.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return PurchaseActivity.payMethods.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView purchase_method_icon;
            public final ImageView purchase_method_label_checked;

            public ViewHolder(View view) {
                super(view);
                // Every item sends its clicks to the fragment's onClick, which acts only when the
                // item's root view has the id item_purchase_method.
                view.setOnClickListener(PurchaseFragment.this);
                purchase_method_icon = view.findViewById(R.id.purchase_method_icon);
                purchase_method_label_checked = view.findViewById(R.id.purchase_method_label_checked);
            }
        }

    }

}
