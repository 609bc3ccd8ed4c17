package com.mirino.ddsdk.cmdprc.dobuleclick;

import android.os.SystemClock;

public class DoubleClickUtil {
    /**
     * Taps on the same view closer together than this, in milliseconds, count as one.
     */
    public static final long INTERVAL = 1000;
    private static int lastId;
    private static long lastClickTime;

    /**
     * @return true when the view id was tapped again within INTERVAL; the tap is then to be ignored.
     */
    public static boolean check(int id) {
        long now = SystemClock.elapsedRealtime();
        boolean again = id == lastId && now - lastClickTime < INTERVAL;
        lastId = id;
        lastClickTime = now;
        return again;
    }
}
