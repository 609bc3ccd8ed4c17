package com.mirino.ddsdk.cmdprc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirino.ddsdk.cmdprc.bean.GetBuyIntentTypeAdapter;
import com.mirino.ddsdk.cmdprc.bean.INAPP_PURCHASE_DATA;
import com.mirino.ddsdk.cmdprc.bean.JsonRootBean;
import com.mirino.ddsdk.cmdprc.bean.OrderData;
import com.mirino.ddsdk.cmdprc.utils.NGGRequest;
import com.mirino.ddsdk.cmdprc.utils.ReplyUtil;
import com.mirino.ddsdk.cmdprc.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Result screen. "Purchase" fetches the formatted order data, sets it as the activity result and
 * finishes. Bitpay types wait five seconds before closing. Any other type returns to
 * PurchaseFragment after three seconds.
 */
public class PurchaseResultFragment extends Fragment {
    public static final String TAG = PurchaseResultFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Delay in milliseconds before close() acts. It is 3000 by default and 5000 for Bitpay
     * results.
     */
    private int closeTime = 3000;

    TextView tv_result;

    public PurchaseResultFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 result type.
     * @param param2 param2.
     * @return A new instance of fragment PurchaseResultFragment.
     */
    public static PurchaseResultFragment newInstance(String param1, String param2) {
        PurchaseResultFragment fragment = new PurchaseResultFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_purchase_result, container, false);

        tv_result = view.findViewById(R.id.tv_result);

        // mParam1 is the result type given to newInstance.
        switch (mParam1) {
            case "Purchase":
                tv_result.setText(getString(R.string.Purchase_Successful));

                // For "Purchase", close() runs only from the response callback in provisioning,
                // after the result has been set.
                provisioning();

                break;
            case "BitpayPurchase":
            case "BitpayRecharging":
                tv_result.setText("Please wait a certain time if paid successfully");
                closeTime = 5000;

                // Clearing this flag stops a cancel command being sent for a Bitpay payment that
                // may still complete.
                BillingService.needSendCanceled = false;
                close();
                break;
            default:
                tv_result.setText(getString(R.string.Payment_Successful));

                close();
                break;
        }
        return view;
    }

    /**
     * Fetches the formatted order data and sets it as the activity result.
     */
    private void provisioning() {
        String url = ApplicationSDK.baseUrl + "/v1/order/formatOrderData";
        // Uses the order number held in BillingService, not a fragment argument.
        String params = "orderNo=" + BillingService.orderNo;
        Request mRequest = new NGGRequest().getRequest(url, params);
        ApplicationSDK.client.newCall(mRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v1/order/formatOrderData onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call
                    , Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null) {
                    String data = body.string();
                    Gson gson = new Gson();
                    JsonObject reply = ReplyUtil.parse(data);
                    if (reply == null) {
                        // Not the server's JSON, such as an error page: this fails like a lost connection.
                        onFailure(call, new IOException("Unexpected reply"));
                        return;
                    }
                    JsonRootBean<OrderData> rootBean = gson.fromJson(reply, new TypeToken<JsonRootBean<OrderData>>() {
                    }.getType());

                    if (rootBean.getSuccess()) {
                        OrderData orderData = rootBean.getData();
                        INAPP_PURCHASE_DATA purchaseData = orderData.getINAPP_PURCHASE_DATA();
                        // The custom adapter controls the JSON layout of INAPP_PURCHASE_DATA that
                        // is returned to the caller.
                        Gson purchaseDataGson = new GsonBuilder().registerTypeAdapter(INAPP_PURCHASE_DATA.class, new GetBuyIntentTypeAdapter()).create();
                        String purchaseDataStr = purchaseDataGson.toJson(purchaseData, INAPP_PURCHASE_DATA.class);
                        Intent intent = new Intent();
                        intent.putExtra("RESPONSE_CODE", orderData.getRESPONSE_CODE());
                        intent.putExtra("INAPP_PURCHASE_DATA", purchaseDataStr);
                        intent.putExtra("INAPP_DATA_SIGNATURE", orderData.getINAPP_DATA_SIGNATURE());

                        // The activity may already be gone by the time the response arrives.
                        if(getActivity()!=null){ getActivity().setResult(Activity.RESULT_OK, intent); }
                    } else {
                        ToastUtil.toastToMain(getContext(), rootBean.getCodeMsg());
                    }

                    BillingService.needSendCanceled = false;//已经返回了成功的结果，不再运行发送取消命令
                    // close() runs whether or not the server reported success.
                    close();
                }
            }
        });
    }

    /**
     * Fragment switching after payment success
     */
    private void close() {
        // "Purchase" and "BitpayPurchase" finish the activity. Every other type replaces this
        // screen with PurchaseFragment without a back stack entry. closeTime is read when the
        // delayed task runs.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (mParam1.equals("Purchase") || mParam1.equals("BitpayPurchase")) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                if (getFragmentManager() != null) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.mainLayout, PurchaseFragment.newInstance("", "")).commitAllowingStateLoss();
                }
            }
        }, closeTime);
    }

}
