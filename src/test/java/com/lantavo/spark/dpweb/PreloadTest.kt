/*
 * Tests the SDK's preloading of web pages in hidden WebViews, under Robolectric. Before each test,
 * the host reports an internet-capable active network and a stored config lists two prefetch URLs.
 * The shadowed WebViews do not load pages, so a test finds the view given a URL and calls its
 * client's finished or error callback itself. It then idles the main looper so that posted results
 * run. The assertions read the track events that SdkTestBase collects, along with
 * hasSuccessfulPreload, the delayed retry of a failed URL, batch cancellation and the pool's
 * handoff of a preloaded view.
 */
package com.lantavo.spark.dpweb

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.MutableContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.lantavo.spark.dpweb.TestConfigs.APP_ID
import com.lantavo.spark.dpweb.TestConfigs.appConfig
import com.lantavo.spark.dpweb.ui.PreloadWebView
import com.lantavo.spark.dpweb.web.DPSDK
import com.lantavo.spark.dpweb.web.DPSDKConfig
import com.lantavo.spark.dpweb.web.utils.AppVisibilityManager
import com.lantavo.spark.dpweb.web.utils.BaseWebPreLoadHelper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PreloadTest : SdkTestBase() {

    private val first = "https://m.example.com/app/home"
    private val second = "https://m.example.com/app/list"

    @Before
    fun onlineHost() {
        // Robolectric makes a new Application per test; the visibility tracker binds to the first.
        AppVisibilityManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        // The flag reset above only takes effect once init runs again, here on this test's
        // application.
        AppVisibilityManager.init(RuntimeEnvironment.getApplication())
        // Gives the active network NET_CAPABILITY_INTERNET, so any code that reads the active
        // network's capabilities sees a connection.
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        // A non-empty prefetch list also makes appConfig set useCache to true.
        storeConfig(APP_ID to appConfig(prefetchUrls = listOf(first, second)))
    }

    /** The preload WebView given [url] most recently. */
    private fun preloading(url: String) = RecordingWebView.loaded.last { it.lastLoadedUrl == url }

    /**
     * Ends a preload by hand, as a loaded page would, because the shadow WebView never finishes a
     * page by itself.
     */
    private fun finish(url: String) = preloading(url).run { webViewClient.onPageFinished(view, url) }

    private fun trackNames() = tracks.map { it.first }

    @Test
    fun hostResumePreloadsTheConfiguredUrls() {
        // A default SDK config is set before the host is created.
        DPSDK.setDPSdkConfig(DPSDKConfig.Builder().build())
        // Creating and resuming the host starts the preload of both configured URLs.
        host()
        idle()

        finish(first)
        finish(second)
        idle()

        // Both pages finished, so one PRELOAD_SUCCESS event is reported, carrying successUrlCount
        // 2.
        assertTrue(DPSDK.hasSuccessfulPreload())
        assertEquals(DPSDK.TrackEvent.PRELOAD_SUCCESS, trackNames().single())
        assertEquals(2, tracks.single().second["successUrlCount"])
    }

    @Test
    fun aFailedUrlIsReportedAndRetriedAlone() {
        DPSDK.setDPSdkConfig(DPSDKConfig.Builder().build())
        host()
        idle()
        finish(first)
        // The second URL fails, with a null request and a null error.
        preloading(second).run { webViewClient.onReceivedError(view, null, null) }
        idle()
        // With one of the two URLs failed, the batch counts as unsuccessful and only PRELOAD_FAIL
        // is tracked.
        assertFalse(DPSDK.hasSuccessfulPreload())
        assertEquals(listOf(DPSDK.TrackEvent.PRELOAD_FAIL), trackNames())
        // Emptied so that the only view recorded next is the retry.
        RecordingWebView.loaded.clear()

        // Advances the clock 6 seconds, which lets the delayed retry run; only the failed URL is
        // loaded again, not the one that finished.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)

        assertEquals(listOf(second), RecordingWebView.loaded.map { it.lastLoadedUrl })
        finish(second)
        idle()
        assertTrue(DPSDK.hasSuccessfulPreload())
        assertEquals(DPSDK.TrackEvent.PRELOAD_SUCCESS, trackNames().last())
    }

    @Test
    fun setPreLoadUrlPreloadsTheGivenUrls() {
        val host = host()
        // This URL is not in the config, so only this call can cause its preload.
        DPSDK.setPreLoadUrl(host, listOf("https://m.example.com/app/extra"))
        idle()
        finish("https://m.example.com/app/extra")
        idle()
        assertEquals(DPSDK.TrackEvent.PRELOAD_SUCCESS, trackNames().last())
    }

    @Test
    fun aNewBatchCancelsThePendingOneAndMemoryPressureFailsItAtOnce() {
        val host = host()
        val helper = BaseWebPreLoadHelper(host)
        val results = mutableListOf<String>()
        // The first batch's callback would add "first …", but the assertion below shows it never
        // runs.
        helper.preLoadUrls(listOf(first)) { results += "first $it" }
        idle()
        val cancelled = preloading(first)

        // Starting a second batch on the same helper destroys the first batch's pending WebView.
        helper.preLoadUrls(listOf(second)) { results += "second ${it.successUrls}" }
        idle()
        assertTrue(cancelled.wasDestroyCalled())
        finish(second)
        // Only the second batch reports, with its one finished URL in successUrls.
        assertEquals(listOf("second [$second]"), results)

        results.clear()
        BaseWebPreLoadHelper(host).preLoadUrls(listOf(first)) { results += "${it.failedUrls}" }
        idle()
        // Memory pressure on the host ends the pending batch at once, without idling, and reports
        // its URL in failedUrls.
        host.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE)
        assertEquals(listOf("[$first]"), results)
    }

    @Test
    fun poolHandsOutPreloadedViewsMovedToTheActivity() {
        val host = host()
        idle()
        val pool = PreloadWebView.getInstance()
        // Emptied first, so the top of the stack is the view made by this preload.
        pool.clearCachedWebViewStack()
        pool.preload(RuntimeEnvironment.getApplication())
        idle()
        val pooled = PreloadWebView.getCachedWebViewStack().peek()

        // The pooled instance itself is handed out, and its MutableContextWrapper now has the
        // activity as its base.
        val given = pool.getWebView(host)

        assertSame(pooled, given)
        assertSame(host, (given.context as MutableContextWrapper).baseContext)
    }
}
