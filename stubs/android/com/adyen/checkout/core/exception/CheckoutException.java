/*
 * Stand-in for Adyen checkout 3.x, which no registry here serves: only the members this SDK calls.
 */
package com.adyen.checkout.core.exception;

public class CheckoutException extends Exception {
    public CheckoutException(String message) {
        super(message);
    }
}
