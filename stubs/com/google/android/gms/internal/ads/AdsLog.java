// Stand-in for the ads SDK's client logger, which can't be had here: writes to the Android log.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class AdsLog {
    private static final String TAG = "Ads";

    /** Logs an error with its cause. */
    public static void error(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }

    /** Logs an information line. */
    public static void info(String message) {
        Log.i(TAG, message);
    }
}
