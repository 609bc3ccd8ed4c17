/*
 * Pays the current order when the payment drop-in submits. It sends the drop-in's payment data and
 * BillingService.orderNo to /v1/pay/execPay through the shared client, then turns the reply into a
 * CallResult. The call blocks until the reply arrives. An empty body, a reply that is not the
 * server envelope, and an IOException all come back as ERROR results rather than exceptions.
 */
package com.mirino.ddsdk.cmdprc;

import android.util.Log;

import com.adyen.checkout.dropin.service.CallResult;
import com.adyen.checkout.dropin.service.DropInService;
import com.google.gson.JsonObject;
import com.mirino.ddsdk.cmdprc.utils.NGGRequest;
import com.mirino.ddsdk.cmdprc.utils.ReplyUtil;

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
        // The payment data is appended as its JSON text, and NGGRequest builds the request from
        // this form string.
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/pay/execPay",
                "orderNo=" + BillingService.orderNo + "&extraData=" + paymentComponentData);
        // try-with-resources closes the response on every return path.
        try (Response response = ApplicationSDK.client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (body == null) {
                return new CallResult(CallResult.ResultType.ERROR, "Empty answer");
            }
            JsonObject root = ReplyUtil.parse(body.string());
            // ReplyUtil yields null for anything that is not a JSON object with a success value,
            // such as an HTML error page from a gateway.
            if (root == null) {
                return new CallResult(CallResult.ResultType.ERROR, "Unexpected reply");
            }
            if (root.getAsJsonPrimitive("success").getAsBoolean()) {
                return new CallResult(CallResult.ResultType.FINISHED, "Authorised");
            }
            // When the server refuses, its codeMsg becomes the drop-in's error text.
            return new CallResult(CallResult.ResultType.ERROR, root.getAsJsonPrimitive("codeMsg").getAsString());
        } catch (IOException e) {
            Log.i(TAG, "/v1/pay/execPay onFailure: " + e.getMessage());
            return new CallResult(CallResult.ResultType.ERROR, e.getMessage());
        }
    }
}
