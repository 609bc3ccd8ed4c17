/*
 * Stand-in for Adyen checkout 3.x, which no registry here serves: only the members this SDK calls.
 */
package com.adyen.checkout.dropin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.adyen.checkout.base.model.PaymentMethodsApiResponse;
import com.adyen.checkout.dropin.service.CallResult;
import com.adyen.checkout.dropin.service.DropInService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drop-in in its plainest form: it pays with the first payment method through the configured
 * service on a worker thread, then starts the result handler intent with "payment_result", or
 * shows the error.
 */
public class DropIn {
    public static final String RESULT_KEY = "payment_result";

    public static void startPayment(Context context, PaymentMethodsApiResponse paymentMethodsApiResponse,
                                    DropInConfiguration configuration) {
        new Thread(() -> {
            CallResult result;
            try {
                JSONObject paymentData = new JSONObject();
                paymentData.put("paymentMethod", paymentMethodsApiResponse.getPaymentMethods().getJSONObject(0));
                if (configuration.amount != null) {
                    paymentData.put("amount", new JSONObject().put("currency", configuration.amount.getCurrency())
                            .put("value", configuration.amount.getValue()));
                }
                DropInService service = configuration.serviceClass.getDeclaredConstructor().newInstance();
                result = service.makePaymentsCall(paymentData);
            } catch (JSONException | ReflectiveOperationException | RuntimeException e) {
                result = new CallResult(CallResult.ResultType.ERROR, String.valueOf(e.getMessage()));
            }
            CallResult callResult = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callResult.getType() == CallResult.ResultType.FINISHED) {
                    context.startActivity(new Intent(configuration.resultHandlerIntent).putExtra(RESULT_KEY, callResult.getContent()));
                } else {
                    Toast.makeText(context, callResult.getContent(), Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }
}
