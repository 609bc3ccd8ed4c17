package com.mirino.ddsdk.cmdprc.bean;

/**
 * A completed purchase, written for the game by GetBuyIntentTypeAdapter.
 */
public class INAPP_PURCHASE_DATA {
    String orderId;
    String packageName;
    String productId;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String purchaseToken;
}
