/*
 * Each test stores two app configs and sets listeners on APP_ID that record custom events and
 * lifecycle calls. It then opens APP_ID from a host activity and keeps the started page and its
 * WebView. Acting as the page, tests call JsInterface.callHandler with DPSDK.HANDLE_NAME and an
 * action JSON, and idle the looper. The answer is taken from the _handleResponse script that
 * RecordingWebView recorded for that callback id. Assertions then check the answer, the header
 * views, started intents and finishing pages.
 */
package com.lantavo.spark.dpweb

import android.content.ClipboardManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.lantavo.spark.dpweb.TestConfigs.APP_ID
import com.lantavo.spark.dpweb.TestConfigs.BASE_URL
import com.lantavo.spark.dpweb.TestConfigs.appConfig
import com.lantavo.spark.dpweb.TestConfigs.page
import com.lantavo.spark.dpweb.entity.JsCustomEventMsgEntity
import com.lantavo.spark.dpweb.entity.JsException
import com.lantavo.spark.dpweb.ui.JsWebViewActivity
import com.lantavo.spark.dpweb.utils.DpLocationUtil
import com.lantavo.spark.dpweb.web.DPSDK
import com.lantavo.spark.dpweb.web.DPSDKConfig
import com.lantavo.spark.dpweb.web.dpapp.DPApp
import com.lantavo.spark.dpweb.web.listener.DPAppLifecycleListener
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the page: calls the bridge through the JS interface BridgeWebView registers, as the
 * bridge script does, and reads the answer the page's callback would get.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeTest : SdkTestBase() {

    private lateinit var host: FragmentActivity
    private lateinit var page: JsWebViewActivity
    private lateinit var webView: BridgeWebView
    /**
     * Counts callRaw calls, so the first call in a test answers to cb_1, the next to cb_2.
     */
    private var callbackIds = 0
    /**
     * Each custom event is kept with the callback the host would use to answer it.
     */
    private val customEvents = mutableListOf<Pair<JsCustomEventMsgEntity, CallBackFunction?>>()
    private val lifecycle = mutableListOf<String>()

    @Before
    fun openPage() {
        // APP_ID gets a header colour and the pages home and next; child only gets its own URL.
        storeConfig(
            APP_ID to appConfig(
                pageSetting = JSONObject().put("headerBgColor", "#112233"),
                paths = listOf(page("home", isHomePage = true, title = "Home"), page("next", pageSetting = JSONObject().put("showCloseIcon", "1"))),
            ),
            "child" to appConfig(url = "https://child.example.com/c"),
        )
        // The listeners are set before open, so they are in place for the page it starts.
        DPSDK.getDPApp(APP_ID)
            .setCustomEventListener { _, _, entity, function -> customEvents += entity to function }
            .setDPAppLifecycleListener(object : DPAppLifecycleListener {
                override fun onLaunch(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) { lifecycle += "launch" }
                override fun onResume(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) { lifecycle += "resume" }
                override fun onPause(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) { lifecycle += "pause" }
                override fun onClose(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) { lifecycle += "close" }
                override fun onError(activity: FragmentActivity, mDPApp: DPApp?, exception: JsException, pageName: String) {}
            })
        host = host()
        DPSDK.getDPApp(APP_ID).open(host)
        page = startedPage(host)
        webView = webViewOf(page)
    }

    @After
    fun resetSdk() {
        // The auth code and channel are set on DPSDK itself and are reset so they do not carry
        // into later tests.
        DPSDK.setAuthCode(null).setChannel(null)
    }

    /** Calls the native handler as the page would and returns the answer, or null if none came. */
    private fun call(action: String, vararg fields: Pair<String, Any>): JSONObject? {
        val request = JSONObject().put("action", action)
        fields.forEach { (k, v) -> request.put(k, v) }
        return callRaw(request.toString())
    }

    private fun callRaw(data: String): JSONObject? {
        val id = "cb_${++callbackIds}"
        // The interface is fetched the way the bridge script reaches it in a page.
        val bridge = RecordingWebView.of(webView).getJavascriptInterface(BridgeWebView.INTERFACE_NAME) as BridgeWebView.JsInterface
        bridge.callHandler(DPSDK.HANDLE_NAME, data, id)
        // Idling runs the handler call that runOnMain posted, along with its answer.
        idle()
        return answerTo(id)
    }

    private fun answerTo(id: String): JSONObject? {
        // This matches the script handlePageCall builds, for example
        // window.WebViewJavascriptBridge._handleResponse("cb_1", "{...}");.
        val prefix = "window.WebViewJavascriptBridge._handleResponse(${JSONObject.quote(id)}, "
        // The last match wins; no match means the handler has not answered.
        val script = RecordingWebView.of(webView).scripts.lastOrNull { it.startsWith(prefix) } ?: return null
        // Wrapping the argument in [] parses the JS literal: a quoted string gives its text, and
        // null gives a JSON null.
        val arg = JSONArray("[" + script.removePrefix(prefix).removeSuffix(");") + "]")
        return if (arg.isNull(0)) null else JSONObject(arg.getString(0))
    }

    /**
     * A missing answer fails the test with a null pointer exception.
     */
    private fun dataOf(answer: JSONObject?): JSONObject = answer!!.getJSONObject("data")

    @Test
    fun canIUseAnswersKnownAndUnknownTargets() {
        assertEquals(1, dataOf(call("canIUse", "target" to "getSystemInfo")).getInt("isAvailable"))
        assertEquals("1.0.0", dataOf(call("canIUse", "target" to "getSystemInfo")).getString("minSdkVersion"))
        assertEquals(0, dataOf(call("canIUse", "target" to "teleport")).getInt("isAvailable"))
    }

    @Test
    fun infoCallsAnswerWithSystemSdkAndConfigs() {
        val system = call("getSystemInfo")!!
        assertEquals(1, system.getInt("statusCode"))
        // Two calls must give the same whole answer, device id included.
        val deviceId = system.toString()
        assertEquals(deviceId, call("getSystemInfo").toString())
        assertEquals("2.0.3", dataOf(call("getSdkInfo")).getString("version"))
        assertEquals(setOf(APP_ID, "child"), dataOf(call("getMiniAppConfig")).keys().asSequence().toSet())
        // target is passed as JSON text, not as a nested object.
        val child = dataOf(call("getMiniAppConfig", "target" to JSONObject().put("appId", "child").toString()))
        assertEquals("https://child.example.com/c", child.getString("url"))
        assertEquals("#112233", dataOf(call("getWebviewConfig")).getString("headerBgColor"))
    }

    @Test
    fun webViewConfigChangesTheHeader() {
        // hideHead "1" hides the title bar and "0" shows it again. The app's header colour
        // survives both changes.
        call("webViewConfig", "pageSetting" to JSONObject().put("hideHead", "1").toString())
        assertEquals(View.GONE, page.findViewById<View>(R.id.constraint_title).visibility)

        call("webViewConfig", "pageSetting" to JSONObject().put("hideHead", "0").put("showCloseIcon", "1").toString())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.constraint_title).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.iv_base_title_close).visibility)
        assertEquals("#112233", dataOf(call("getWebviewConfig")).getString("headerBgColor"))
    }

    @Test
    fun clipboardAndEsimSettings() {
        assertEquals(1, call("setClipboardData", "data" to "copied text")!!.getInt("statusCode"))
        val clipboard = page.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("copied text", clipboard.primaryClip!!.getItemAt(0).text.toString())

        assertEquals(1, call("goToESIMSettings")!!.getInt("statusCode"))
        // Only the action prefix is checked, not which settings screen opens.
        assertTrue(shadowOf(page).nextStartedActivity.action!!.startsWith("android.settings."))
    }

    @Test
    fun authCodeIsGivenWhenSetAndRefusedOrLeftToTheHostWhenNot() {
        // With a code set it is returned; with none, requestAuthCode is refused with
        // AUTH_CODE_UNAVAILABLE, which also shows in errorCodes.
        DPSDK.setAuthCode("token-1")
        assertEquals("token-1", dataOf(call("getAuthCode")).getString("authCode"))

        DPSDK.setAuthCode(null)
        val refused = call("requestAuthCode")!!
        assertEquals(0, refused.getInt("statusCode"))
        assertEquals("AUTH_CODE_UNAVAILABLE", refused.getString("errCode"))
        assertTrue("AUTH_CODE_UNAVAILABLE" in errorCodes())

        // With a channel set, getAuthCode goes to the host as a custom event and no answer comes
        // back yet.
        DPSDK.setChannel("partner")
        val answer = call("customEvent", "eventType" to "getAuthCode")
        assertNull(answer)
        assertEquals("getAuthCode", customEvents.single().first.eventType)
    }

    /** Grants fine location and turns GPS on, as the user would; returns the location manager. */
    private fun gpsAllowedAndOn(): LocationManager {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = page.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        return locationManager
    }

    @Test
    fun getLocationAsksTheHostForPermissionThenAnswersWithAFix() {
        // The first call only asks the host through a requestLocationPermission event, so there is
        // no answer yet.
        val result = call("getLocation")
        assertNull(result)
        val (event, permissionCallback) = customEvents.single()
        assertEquals("requestLocationPermission", event.eventType)

        val locationManager = gpsAllowedAndOn()
        // The host grants with statusCode 1, a GPS fix is simulated, and the fix's coordinates
        // come back in the answer to cb_1.
        permissionCallback!!.onCallBack(JSONObject().put("statusCode", 1).toString())
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.85
            longitude = 2.35
            accuracy = 5f
            time = System.currentTimeMillis()
        })
        idle()

        val fix = dataOf(answerTo("cb_1"))
        assertEquals(48.85, fix.getDouble("latitude"), 1e-6)
        assertEquals(2.35, fix.getDouble("longitude"), 1e-6)
    }

    @Test
    fun continuousNativeLocationKeepsReportingPastTheTimeout() {
        val locationManager = gpsAllowedAndOn()
        val fixes = mutableListOf<String>()
        val locator = DpLocationUtil(page)
        locator.registerListener(object : DpLocationUtil.LocationResultListener {
            override fun onFindLocation(result: LocationResult, locateType: String, googleRt: String, androidRt: String) { fixes += locateType }
            override fun onError(msg: String) { fixes += "error" }
        })
        // DpLocationUtil is driven directly, without the bridge.
        locator.setLocationRequest(LocationRequest.create())
        locator.start()

        // Two fixes are simulated, each followed by 6 seconds of looper time, and both must arrive
        // as android fixes with no error.
        repeat(2) {
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { time = System.currentTimeMillis() })
            shadowOf(android.os.Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        }

        assertEquals(listOf(DpLocationUtil.Constants.TYPE_ANDROID, DpLocationUtil.Constants.TYPE_ANDROID), fixes)
    }

    @Test
    fun getLocationDeniedByTheHostFails() {
        call("getLocation")
        // A refusal with statusCode 0 comes back as location_permission_denied with the host's msg
        // passed through.
        customEvents.single().second!!.onCallBack(JSONObject().put("statusCode", 0).put("msg", "user said no").toString())
        idle()
        val answer = answerTo("cb_1")!!
        assertEquals("location_permission_denied", answer.getString("errCode"))
        assertEquals("user said no", answer.getString("msg"))
    }

    @Test
    fun openWebViewStartsAPageWithMergedSettingsAndClosesPreviousOnes() {
        // closePrevPage "1" finishes the calling page. The new intent's config merges the app's
        // header colour with next's showCloseIcon.
        call("openWebView", "url" to "$BASE_URL/next", "pageName" to "Next", "closePrevPage" to "1")
        val next = shadowOf(page).nextStartedActivity
        assertEquals("$BASE_URL/next", next.getStringExtra("url"))
        assertEquals("Next", next.getStringExtra("title"))
        val setting = next.getParcelableExtra<com.lantavo.spark.dpweb.entity.JsHandlerConfigEntity>("bundle_key_config")!!
        assertEquals("#112233", setting.headerBgColor)
        assertEquals("1", setting.showCloseIcon)
        assertTrue(page.isFinishing)

        // Two more pages are built from the same intent. Calling from the third with
        // closeAllPrevPages finishes both, the calling page included.
        val second = pageFor(next)
        val third = pageFor(next)
        webView = webViewOf(third)
        call("openWebView", "url" to "$BASE_URL/next", "closeAllPrevPages" to "1")
        assertTrue(second.isFinishing)
        assertTrue(third.isFinishing)

        // A call with no url answers MISSING_URL.
        assertEquals("MISSING_URL", call("openWebView")!!.getString("errCode"))
    }

    @Test
    fun openMiniAppOpensTheChildAppsPage() {
        // The child page URL is the child app's url joined with the path, so ".../c" and "home"
        // give ".../c/home"; the child app also gets a custom event listener.
        call("openMiniApp", "target" to JSONObject().put("appId", "child").put("path", "home").toString())
        assertEquals("https://child.example.com/c/home", shadowOf(page).nextStartedActivity.getStringExtra("url"))
        assertTrue(DPSDK.getDPApp("child").customEventListener != null)
    }

    @Test
    fun closeCallsFinishThisPageOrAllSdkPages() {
        // closeWebView finishes only the calling page.
        val other = pageFor(page.intent)
        call("closeWebView")
        assertTrue(page.isFinishing)
        assertFalse(other.isFinishing)

        webView = webViewOf(other)
        val fresh = pageFor(page.intent)
        // closeMiniApp finishes every SDK page; the host is not a JsWebViewActivity, so it stays
        // open.
        assertEquals(1, call("closeMiniApp")!!.getInt("statusCode"))
        assertTrue(other.isFinishing)
        assertTrue(fresh.isFinishing)
        assertFalse(host.isFinishing)
    }

    @Test
    fun navigateBackGoesBackInThePageHistory() {
        dismissSecurityAlert()
        // When the WebView can go back, goBack is called once and the page stays; when it cannot,
        // the page finishes.
        RecordingWebView.of(webView).setCanGoBack(true)
        call("navigateBack")
        assertEquals(1, RecordingWebView.of(webView).goBackInvocations)
        assertFalse(page.isFinishing)

        RecordingWebView.of(webView).setCanGoBack(false)
        call("navigateBack")
        assertTrue(page.isFinishing)
    }

    @Test
    fun jsbReadyStartsTheLifecycleOfAConfiguredPage() {
        assertEquals(emptyList<String>(), lifecycle)
        // No lifecycle event fires until jsbReady, which then gives launch followed by resume.
        call("jsbReady")
        assertEquals(listOf("launch", "resume"), lifecycle)
    }

    @Test
    fun otherActionsReachTheHostWithAWorkingCallback() {
        // Both calls reach the host as custom events, in order and with their payloads.
        call("customEvent", "eventType" to "pay", "payload" to "{\"amount\":3}")
        call("getChannelToken", "eventType" to "getChannelToken")
        assertEquals(listOf("pay", "getChannelToken"), customEvents.map { it.first.eventType })
        assertEquals("{\"amount\":3}", customEvents[0].first.payload)

        // The host's answer to the first event goes back to the page as the response to cb_1.
        customEvents[0].second!!.onCallBack("{\"statusCode\":1}")
        idle()
        assertEquals(1, answerTo("cb_1")!!.getInt("statusCode"))
    }

    @Test
    fun pagesOutsideTheWhitelistAreIgnoredUnlessDebug() {
        page.finish()
        // Opening a URL outside the whitelist leaves that page's calls unanswered.
        DPSDK.getDPApp(APP_ID).open(host, "https://evil.example.net/x", null)
        webView = webViewOf(startedPage(host))
        assertNull(call("getSdkInfo"))

        // Calls are answered with debug on; finally puts back a default config so later tests
        // start without debug.
        DPSDK.setDPSdkConfig(DPSDKConfig.Builder().setDebug(true).build())
        try {
            assertEquals("2.0.3", dataOf(call("getSdkInfo")).getString("version"))
        } finally {
            DPSDK.setDPSdkConfig(DPSDKConfig.Builder().build())
        }
    }

    @Test
    fun sendReachesAHandlerThePageRegistered() {
        var answer: String? = null
        // The send happens before any page has finished, so it is queued. onPageFinished then
        // injects the bridge script and replays the message as the last script, with the data
        // quoted and escaped.
        webView.send("pageHandler", "{\"x\":1}", CallBackFunction { answer = it })
        val shadow = RecordingWebView.of(webView)
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        val message = shadow.scripts.last()
        assertTrue(shadow.scripts.any { it == BridgeWebView.BRIDGE_SCRIPT })
        assertTrue(message.contains("_handleMessage(\"pageHandler\", \"{\\\"x\\\":1}\", \"native_cb_1\")"))

        val bridge = shadow.getJavascriptInterface(BridgeWebView.INTERFACE_NAME) as BridgeWebView.JsInterface
        // The page answers native_cb_1 through response, and after idling the native callback
        // holds that text.
        bridge.response("native_cb_1", "{\"ok\":true}")
        idle()
        assertEquals("{\"ok\":true}", answer)
    }
}
