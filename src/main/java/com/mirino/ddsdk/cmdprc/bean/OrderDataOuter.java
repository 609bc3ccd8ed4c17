/*
 * Holds the reply of order creation: the order number, currency and amount as text and in micros.
 * For a completed purchase it also carries the data for the game, and it says how the order is to
 * be paid.
 */
package com.mirino.ddsdk.cmdprc.bean;

/**
 * The data of /v1/order/create.
 */
public class OrderDataOuter {
    private String orderNo;
    private String currency;
    private String realAmount;
    private int realAmountMicros;
    private OrderData orderData;
    private PayData payData;

    public String getOrderNo() {
        return orderNo;
    }

    public String getCurrency() {
        return currency;
    }

    public String getRealAmount() {
        return realAmount;
    }

    public int getRealAmountMicros() {
        return realAmountMicros;
    }

    public OrderData getOrderData() {
        return orderData;
    }

    public PayData getPayData() {
        return payData;
    }
}
