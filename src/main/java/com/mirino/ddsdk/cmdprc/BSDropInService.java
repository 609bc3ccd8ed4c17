package com.mirino.ddsdk.cmdprc;

import android.util.Log;

import com.adyen.checkout.dropin.service.CallResult;
import com.adyen.checkout.dropin.service.DropInService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirino.ddsdk.cmdprc.utils.NGGRequest;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The drop-in's payment service: pays BillingService.orderNo with the drop-in's payment data
 * through /v1/pay/execPay.
 */
public class BSDropInService extends DropInService {
    static final String TAG = BSDropInService.class.getSimpleName();

    @Override
    public CallResult makePaymentsCall(JSONObject paymentComponentData) {
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/pay/execPay",
                "orderNo=" + BillingService.orderNo + "&extraData=" + paymentComponentData);
        try (Response response = ApplicationSDK.client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (body == null) {
                return new CallResult(CallResult.ResultType.ERROR, "Empty answer");
            }
            JsonObject root = JsonParser.parseString(body.string()).getAsJsonObject();
            if (root.getAsJsonPrimitive("success").getAsBoolean()) {
                return new CallResult(CallResult.ResultType.FINISHED, "Authorised");
            }
            return new CallResult(CallResult.ResultType.ERROR, root.getAsJsonPrimitive("codeMsg").getAsString());
        } catch (IOException | RuntimeException e) {
            // A reply that is not JSON with a boolean "success", such as an error page, fails too.
            Log.i(TAG, "/v1/pay/execPay onFailure: " + e.getMessage());
            return new CallResult(CallResult.ResultType.ERROR, e.getMessage());
        }
    }
}
