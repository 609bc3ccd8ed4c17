package com.mirino.ddsdk.cmdprc;

/**
 * Session values of the billing SDK. The game sets them before it starts PurchaseActivity; the
 * screens and NGGRequest read them.
 */
public class BillingService {
    public static String token = "";
    /**
     * Appended to the joined request values before hashing, see NGGRequest.
     */
    public static String loginToken = "";
    public static String appid = "";
    public static String channelName = "";
    public static String version = "";
    /**
     * Build variant, must be non-null. "sandbox" (any case) means the test environment.
     */
    public static String variant = "";
    /**
     * Package of the game whose icon and label the purchase screen shows.
     */
    public static String packageName = "";
    /**
     * Number of the order being paid, empty until an order exists.
     */
    public static String orderNo = "";
    /**
     * While true, closing PurchaseActivity answers the game with RESPONSE_CODE 1 (canceled).
     */
    public static boolean needSendCanceled = true;
}
