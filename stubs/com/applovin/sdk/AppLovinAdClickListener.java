package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAdClickListener.
 */
public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
