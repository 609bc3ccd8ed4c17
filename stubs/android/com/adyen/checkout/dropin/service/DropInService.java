/*
 * Stand-in for Adyen checkout 3.x, which no registry here serves: only the members this SDK calls.
 */
package com.adyen.checkout.dropin.service;

import org.json.JSONObject;

/**
 * The merchant's side of the drop-in: makes the payment with the payment data the drop-in collected.
 * Called on a worker thread.
 */
public abstract class DropInService {
    public abstract CallResult makePaymentsCall(JSONObject paymentComponentData);
}
