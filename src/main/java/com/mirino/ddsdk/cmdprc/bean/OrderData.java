/*
 * Holds the response code, the purchase data and its signature that go back to the game. The
 * fields are named like the game's result keys.
 */
package com.mirino.ddsdk.cmdprc.bean;

/**
 * What the game gets back for a completed purchase.
 */
public class OrderData {
    private int RESPONSE_CODE;
    private INAPP_PURCHASE_DATA INAPP_PURCHASE_DATA;
    private String INAPP_DATA_SIGNATURE;

    public int getRESPONSE_CODE() {
        return RESPONSE_CODE;
    }

    public INAPP_PURCHASE_DATA getINAPP_PURCHASE_DATA() {
        return INAPP_PURCHASE_DATA;
    }

    public String getINAPP_DATA_SIGNATURE() {
        return INAPP_DATA_SIGNATURE;
    }
}
