package com.mirino.ddsdk.cmdprc;

import okhttp3.OkHttpClient;

/**
 * SDK-wide settings the game sets, and the one HTTP client every request goes through.
 */
public class ApplicationSDK {
    /**
     * Billing server address, without a trailing "/".
     */
    public static String baseUrl = "";
    /**
     * Preview (test) environment: the test terms page and the drop-in's test environment.
     */
    public static boolean preview = false;
    public static final OkHttpClient client = new OkHttpClient();
}
