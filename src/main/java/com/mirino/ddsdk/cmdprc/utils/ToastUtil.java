package com.mirino.ddsdk.cmdprc.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Shows text in a toast on the main thread, so network callbacks can call it. Nothing is shown
     * once the screen that asked is gone (context null).
     */
    public static void toastToMain(Context context, String text) {
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
