/*
 * Robolectric tests for how the SDK loads its remote config from a local ConfigServer that serves
 * files from a temporary folder. Each test writes per-client response files under clients/<id> and
 * points the SDK at server.url with a client id. It then polls until the init listener registered
 * in setUp reports a success or a JsException. The successes counter and failures list live for
 * one test, so multi-step tests clear failures between steps. waitFor idles the main looper while
 * polling, so callbacks posted there get run.
 */
package com.lantavo.spark.dpweb

import android.os.Looper
import com.lantavo.spark.dpweb.entity.JsException
import com.lantavo.spark.dpweb.utils.JsMmkvUtils
import com.lantavo.spark.dpweb.web.DPSDK
import com.lantavo.spark.dpweb.web.DPSDKConfig
import configserver.ConfigServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigTest : SdkTestBase() {

    /**
     * Gives each test a fresh root for the server. Files written under clients/ act as per-client
     * responses, and files under files/ are served by path, so files/templates/home.html is
     * reachable at server.url/templates/home.html.
     */
    @get:Rule
    val data = TemporaryFolder()

    private lateinit var server: ConfigServer
    /**
     * Collected by the init listener. failureCode() reads it with single(), so it must hold
     * exactly one entry per step.
     */
    private val failures = mutableListOf<JsException>()
    private var successes = 0

    @Before
    fun setUp() {
        server = ConfigServer(data.root)
        host()
        // Registered before any configure call, so the first fetch result cannot be missed.
        DPSDK.setInitConfigListener(object : DPSDK.InitConfigListener {
            override fun onSuccess() {
                successes++
            }

            override fun onFailed(jsException: JsException) {
                failures += jsException
            }
        })
    }

    @After
    fun tearDown() {
        // eachFailureReachesTheListenerWithItsCode already closes the server mid-test, so for that
        // test this is a second close.
        server.close()
    }

    private fun client(id: String, file: String, body: String) {
        // For example, client("client-1", "config.json", body) creates clients/client-1/ and
        // writes config.json inside it.
        File(data.root, "clients/$id").apply { mkdirs() }.resolve(file).writeText(body)
    }

    private fun configure(clientId: String) {
        // Setting a config with a client id starts a fetch; the tests wait for the listener rather
        // than for this call.
        DPSDK.setDPSdkConfig(DPSDKConfig.Builder().setClientId(clientId).setEnv(server.url).build())
    }

    private fun failureCode(): String {
        waitFor { failures.isNotEmpty() }
        // single() throws if a stale failure from an earlier step is still in the list, which is
        // why each step clears failures first.
        return failures.single().errCode
    }

    @Test
    fun fetchedConfigIsStoredListedAndItsTemplateDownloaded() {
        val template = "${server.url}/templates/home.html"
        File(data.root, "files/templates").apply { mkdirs() }.resolve("home.html").writeText("<html>home</html>")
        // Maps app id "app1" to a config whose prefetch list holds the served template and whose
        // version is "7".
        client("client-1", "config.json", """{"app1": ${TestConfigs.appConfig(prefetchUrls = listOf(template), version = "7")}}""")

        configure("client-1")

        waitFor { successes == 1 }
        var listed: Set<String> = emptySet()
        DPSDK.getDPApps({ listed = it.keys })
        assertEquals(setOf("app1"), listed)
        assertEquals("7", JsMmkvUtils.getConfigVersion("app1"))
        // The template download finishes after onSuccess, so this needs its own wait. The cached
        // copy is keyed by app id, the file name taken from the URL, and the config version.
        waitFor { JsMmkvUtils.getHtmlContent("app1", "home.html", "7") != null }
        assertEquals("<html>home</html>", JsMmkvUtils.getHtmlContent("app1", "home.html", "7"))
    }

    @Test
    fun eachFailureReachesTheListenerWithItsCode() {
        // An empty client id fails before any request is made.
        configure("")
        assertEquals("ENDPOINT_URL_NOT_SET", failureCode())

        failures.clear()
        configure("unknown-client")
        assertEquals("SERVER_ERROR", failureCode())

        failures.clear()
        // A well-formed reply whose state is "0" counts as a server error, the same as a client
        // with no files at all.
        client("client-off", "response.json", """{"state":"0","msg":"disabled"}""")
        configure("client-off")
        assertEquals("SERVER_ERROR", failureCode())

        failures.clear()
        client("client-bad", "response.json", "<html>not json</html>")
        configure("client-bad")
        assertEquals("RESPONSE_PARSE_FAILED", failureCode())

        failures.clear()
        // With the server closed, the same client now fails at the connection instead of at
        // parsing.
        server.close()
        configure("client-bad")
        assertEquals("NETWORK_ERROR", failureCode())

        // errorCodes() comes from the base class and is not cleared by failures.clear(), so it
        // holds all five codes in order.
        assertEquals(listOf("ENDPOINT_URL_NOT_SET", "SERVER_ERROR", "SERVER_ERROR", "RESPONSE_PARSE_FAILED", "NETWORK_ERROR"), errorCodes())
        assertEquals(0, successes)
    }

    @Test
    fun concurrentUpdatesShareOneRequest() {
        client("client-2", "config.json", """{"app1": ${TestConfigs.appConfig()}}""")
        DPSDK.setDPSdkConfig(DPSDKConfig.Builder().setClientId("client-2").setEnv(server.url).build())
        waitFor { successes == 1 }
        // Counts only requests made after the initial fetch.
        val before = server.configRequests.get()
        var served = 0

        // Two back-to-back updates. Both callbacks must fire, yet the server may see only one
        // extra request.
        DPSDK.updateConfig(onSuccess = { served++ })
        DPSDK.updateConfig(onSuccess = { served++ })

        waitFor { served == 2 }
        assertEquals(before + 1, server.configRequests.get())
    }

    companion object {
        /**
         * Checks the condition first, then fails with "timed out" once timeoutMs has passed.
         * Between checks it drains the main looper and sleeps 10 ms, so with the default, polling
         * lasts up to about 10 seconds.
         */
        fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                assertTrue("timed out", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
    }
}
