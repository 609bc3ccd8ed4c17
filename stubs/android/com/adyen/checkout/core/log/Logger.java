/*
 * Stand-in for Adyen checkout 3.x, which no registry here serves: only the members this SDK calls.
 */
package com.adyen.checkout.core.log;

import android.util.Log;

public class Logger {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
