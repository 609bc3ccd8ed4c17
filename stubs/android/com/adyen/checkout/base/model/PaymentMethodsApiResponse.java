/*
 * Stand-in for Adyen checkout 3.x, which no registry here serves: only the members this SDK calls.
 */
package com.adyen.checkout.base.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The payment methods the billing server offers for an order.
 */
public class PaymentMethodsApiResponse {
    public static final Serializer SERIALIZER = new Serializer();

    private JSONArray paymentMethods;

    public JSONArray getPaymentMethods() {
        return paymentMethods;
    }

    public static class Serializer {
        public PaymentMethodsApiResponse deserialize(JSONObject json) {
            PaymentMethodsApiResponse response = new PaymentMethodsApiResponse();
            response.paymentMethods = json.optJSONArray("paymentMethods");
            return response;
        }
    }
}
