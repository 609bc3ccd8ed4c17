/*
 * Stand-in for Adyen checkout 3.x, which no registry here serves: only the members this SDK calls.
 */
package com.adyen.checkout.base.model.payments;

/**
 * An amount in minor units of currency.
 */
public class Amount {
    private String currency;
    private int value;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value + " " + currency;
    }
}
