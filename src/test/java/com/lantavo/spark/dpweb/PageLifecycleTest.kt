/*
 * Robolectric tests for how SDK pages report lifecycle, errors and URL changes, and how they
 * handle back navigation, the close icon and non-web link schemes. Pages are opened through app(),
 * which attaches listeners that append to the lifecycle and urlChanges lists. openController then
 * turns the intent the host started into a set-up JsWebViewActivity. Each test fakes WebView
 * callbacks through RecordingWebView's client and asserts on the lists, the page's finishing state
 * and the scripts sent to the page.
 */
package com.lantavo.spark.dpweb

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.lantavo.spark.dpweb.TestConfigs.APP_ID
import com.lantavo.spark.dpweb.TestConfigs.BASE_URL
import com.lantavo.spark.dpweb.TestConfigs.appConfig
import com.lantavo.spark.dpweb.TestConfigs.page
import com.lantavo.spark.dpweb.entity.JsException
import com.lantavo.spark.dpweb.ui.JsWebViewActivity
import com.lantavo.spark.dpweb.web.DPSDK
import com.lantavo.spark.dpweb.web.dpapp.DPApp
import com.lantavo.spark.dpweb.web.listener.DPAppLifecycleListener
import com.lantavo.spark.dpweb.web.listener.NavigationBackInterceptListener
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PageLifecycleTest : SdkTestBase() {

    /**
     * Records host-side lifecycle callbacks as strings such as "launch <page>" or "error <code>".
     */
    private val lifecycle = mutableListOf<String>()
    private val urlChanges = mutableListOf<URL>()

    /**
     * Returns the app with fresh listeners set, since the setters return the DPApp for chaining.
     */
    private fun app(): DPApp = DPSDK.getDPApp(APP_ID)
        .setUrlChangeListener { _, url -> urlChanges += url }
        .setDPAppLifecycleListener(object : DPAppLifecycleListener {
            // For a URL outside the mini config, the page name is the host plus path, as in
            // "other.example.org/page".
            override fun onLaunch(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) { lifecycle += "launch $pageName" }
            override fun onResume(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) { lifecycle += "resume" }
            override fun onPause(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) { lifecycle += "pause" }
            override fun onClose(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) { lifecycle += "close $pageName" }
            override fun onError(activity: FragmentActivity, mDPApp: DPApp?, exception: JsException, pageName: String) { lifecycle += "error ${exception.errCode}" }
        })

    /**
     * Stores the app config with the given header setting and opens url through the app. The same
     * setting is also parsed into a JsHandlerConfigEntity for open. The default URL is not under
     * BASE_URL, so the page falls outside the configured paths.
     */
    private fun openController(setting: JSONObject? = null, url: String = "https://other.example.org/page"): ActivityController<JsWebViewActivity> {
        storeConfig(APP_ID to appConfig(pageSetting = setting))
        val host = host()
        app().open(host, url, setting?.let { com.lantavo.spark.dpweb.utils.JsonUtil.parseObject(it.toString(), com.lantavo.spark.dpweb.entity.JsHandlerConfigEntity::class.java) })
        // setup() runs the activity through create, start and resume, which produces the launch
        // and resume entries.
        return Robolectric.buildActivity(JsWebViewActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    /** The lifecycle names the page was sent through its onAppMessageHandler, in order. */
    private fun pageEvents(webView: BridgeWebView): List<String> =
        RecordingWebView.of(webView).scripts.filter { "_handleMessage(\"onAppMessageHandler\"" in it }
            .mapNotNull { Regex("""lifecycleName\\":\\"(\w+)""").find(it)?.groupValues?.get(1) }

    @Test
    fun hostAndPageGetTheLifecycleOfAPageOutsideTheMiniConfig() {
        val controller = openController()
        val webView = webViewOf(controller.get())
        // Fakes a finished load so the page has a view to receive its lifecycle messages.
        RecordingWebView.of(webView).webViewClient.onPageFinished(webView, "https://other.example.org/page")

        controller.pause().stop().destroy()

        val closed = "close other.example.org/page"
        // Entries starting with "error SEC_" are dropped, so the check covers only the launch,
        // resume, pause and close sequence.
        assertEquals(listOf("launch other.example.org/page", "resume", "pause", closed), lifecycle.filterNot { it.startsWith("error SEC_") })
        assertEquals(listOf("onLaunch", "onResume", "onPause", "onClose"), pageEvents(webView))
    }

    @Test
    fun aConfiguredFragmentPageReportsUnderItsReportPageNameAndIsToldItCloses() {
        // The page sets reportPageName, so it is reported as "shop_home" rather than by its path
        // "home".
        storeConfig(APP_ID to appConfig(paths = listOf(page("home", isHomePage = true, reportPageName = "shop_home"))))
        val host = host()
        val fragment = app().getFragmentPage(host, "home")!!
        val webView = show(host, fragment)
        RecordingWebView.of(webView).webViewClient.onPageFinished(webView, "$BASE_URL/home")

        // Removing the fragment is what triggers the close callbacks here; no activity is
        // finished.
        host.supportFragmentManager.beginTransaction().remove(fragment).commitNow()

        assertEquals("close shop_home", lifecycle.last())
        assertEquals("onClose", pageEvents(webView).last())
    }

    @Test
    fun loadErrorsBlankPagesAndNavigationsAreReported() {
        // hideHead "1" starts the page with its header hidden.
        val page = openController(JSONObject().put("hideHead", "1")).get()
        val webView = webViewOf(page)
        val client = RecordingWebView.of(webView).webViewClient
        assertEquals(View.GONE, page.findViewById<View>(R.id.constraint_title).visibility)

        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "net down", "https://other.example.org/page")
        assertTrue("-2" in errorCodes())
        assertTrue("error -2" in lifecycle)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.constraint_title).visibility)

        client.onPageStarted(webView, "https://other.example.org/page", null)
        // The page started but no onPageFinished follows, and 5 seconds of looper time pass, which
        // gets reported as "h5_white_screen".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertTrue("h5_white_screen" in errorCodes())

        @Suppress("DEPRECATION")
        client.shouldOverrideUrlLoading(webView, "https://other.example.org/next?x=1")
        // The query is dropped in the reported URL: "next?x=1" arrives as ".../next".
        assertEquals(listOf("https://other.example.org/page", "https://other.example.org/next"), urlChanges.map { it.toString() })
    }

    @Test
    fun systemBackGoesBackInHistoryElseCloses() {
        val page = openController().get()
        dismissSecurityAlert()
        val shadow = RecordingWebView.of(webViewOf(page))
        // When the WebView has history, system back goes back once and keeps the page open.
        // Without history, the same press finishes it.
        shadow.setCanGoBack(true)
        page.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(page.isFinishing)

        shadow.setCanGoBack(false)
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun disabledHistoryBackClosesAndDisabledGestureSwallowsBack() {
        val noHistory = openController(JSONObject().put("disableHistoryBack", "1")).get()
        dismissSecurityAlert()
        // With disableHistoryBack, existing history is ignored: no goBack call, and the page
        // closes.
        RecordingWebView.of(webViewOf(noHistory)).setCanGoBack(true)
        noHistory.onBackPressed()
        assertEquals(0, RecordingWebView.of(webViewOf(noHistory)).goBackInvocations)
        assertTrue(noHistory.isFinishing)

        val noGesture = openController(JSONObject().put("disableBackGesture", "1")).get()
        dismissSecurityAlert()
        // With disableBackGesture, system back does nothing, but the header back button still
        // closes the page.
        noGesture.onBackPressed()
        assertFalse(noGesture.isFinishing)
        noGesture.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(noGesture.isFinishing)
    }

    @Test
    fun headerBackWithStepsClosesThatManyPagesUnlessTheHostIntercepts() {
        val pages = (1..3).map { openController().get() }
        dismissSecurityAlert()
        // Steps "2" on the newest of three pages finishes it and the one before it; the first page
        // stays.
        pages.last().popWebViewBack("2")
        assertEquals(listOf(false, true, true), pages.map { it.isFinishing })

        var asked: Pair<String?, String?>? = null
        // Returns true, which keeps the page open, only for BACK_TYPE_CUSTOM. The first page
        // staying open shows the header button click arrives with that type, a URL carrying the
        // language parameter, and null steps.
        app().setNavigationBackInterceptListener(NavigationBackInterceptListener { _, url, backType, steps ->
            asked = url?.toString() to steps
            backType == DPSDK.BACK_TYPE_CUSTOM
        })
        pages.first().findViewById<View>(R.id.btn_back).performClick()
        assertFalse(pages.first().isFinishing)
        assertEquals("https://other.example.org/page?language=en_US" to null, asked)
    }

    @Test
    fun fragmentBackGoesOnePageOrTheGivenStepsInItsHistory() {
        storeConfig(APP_ID to appConfig())
        val host = host()
        // The cast is needed because popWebViewBack is called on JsWebViewFragment.
        val fragment = app().getFragmentPage(host, "home") as com.lantavo.spark.dpweb.ui.JsWebViewFragment
        val webView = show(host, fragment)
        dismissSecurityAlert()
        RecordingWebView.of(webView).setCanGoBack(true)

        // ShadowWebView counts goBackOrForward(-2) as two goBack calls.
        fragment.popWebViewBack("2")
        assertEquals(2, RecordingWebView.of(webView).goBackInvocations)
        // Null steps means one step back, so the count goes from 2 to 3.
        fragment.popWebViewBack(null)
        assertEquals(3, RecordingWebView.of(webView).goBackInvocations)
    }

    @Test
    fun closeIconClosesAllSdkPagesWhenSetToCloseTheMiniApp() {
        val host = host()
        // Both pages get showCloseMiniAppIcon "1". Clicking the icon on the second finishes both
        // SDK pages but leaves the host activity running.
        val first = openController(JSONObject().put("showCloseMiniAppIcon", "1")).get()
        val second = openController(JSONObject().put("showCloseMiniAppIcon", "1")).get()
        val close = second.findViewById<View>(R.id.iv_base_title_close)
        assertEquals(View.VISIBLE, close.visibility)

        close.performClick()

        assertTrue(first.isFinishing)
        assertTrue(second.isFinishing)
        assertFalse(host.isFinishing)
    }

    @Test
    fun mailtoOpensTheEmailChooserOtherSchemesGoToTheSystemAndWebLinksStay() {
        val page = openController().get()
        val webView = webViewOf(page)
        val client = RecordingWebView.of(webView).webViewClient

        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.com?subject=Hi&body=Hello%20there"))
        val chooser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:help@example.com?subject=Hi&body=Hello%20there", email.dataString)
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Hello there", email.getStringExtra(Intent.EXTRA_TEXT))

        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+123456"))
        val dial = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals("tel:+123456", dial.dataString)

        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(webView, "$BASE_URL/next"))
        assertEquals(null, shadowOf(page).nextStartedActivity)
    }
}
