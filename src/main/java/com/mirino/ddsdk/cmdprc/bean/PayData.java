package com.mirino.ddsdk.cmdprc.bean;

/**
 * How an order is paid: isPullPay 0 when the server completed it, 1 when a payment flow is to be
 * started with result.
 */
public class PayData {
    private int isPullPay;
    private Result result;

    public int getIsPullPay() {
        return isPullPay;
    }

    public Result getResult() {
        return result;
    }
}
