package com.mirino.ddsdk.cmdprc.bean;

import com.google.gson.JsonArray;

/**
 * What a payment flow starts from: a web checkout redirectUrl (URL-encoded), a Braintree client
 * token, or the drop-in's paymentMethods, kept as the server's JSON.
 */
public class Result {
    private String redirectUrl;
    private String token;
    private JsonArray paymentMethods;

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getToken() {
        return token;
    }

    public JsonArray getPaymentMethods() {
        return paymentMethods;
    }
}
