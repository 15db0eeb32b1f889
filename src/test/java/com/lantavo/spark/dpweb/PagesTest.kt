/*
 * Robolectric tests for how an app page is assembled from stored config before and after it opens.
 * Covered are URL parameters, language, merged header settings, titles, cached templates, injected
 * scripts, tracking, error codes, app registry copies and header styling. Each test stores config
 * directly, opens a page from a host activity, and inspects the started page's WebView through
 * RecordingWebView. SDK-wide state such as language and title style is set on DPSDK, so
 * titleStyleReachesTheHeader resets it in a finally block.
 */
package com.lantavo.spark.dpweb

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.lantavo.spark.dpweb.TestConfigs.APP_ID
import com.lantavo.spark.dpweb.TestConfigs.BASE_URL
import com.lantavo.spark.dpweb.TestConfigs.appConfig
import com.lantavo.spark.dpweb.TestConfigs.page
import com.lantavo.spark.dpweb.utils.JsMmkvUtils
import com.lantavo.spark.dpweb.web.DPSDK
import com.lantavo.spark.dpweb.web.DPSDKConfig
import com.lantavo.spark.dpweb.web.dpapp.DPAppConfig
import com.lantavo.spark.dpweb.web.listener.NavigationBackInterceptListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagesTest : SdkTestBase() {

    /**
     * Carries per-language titles, the URL parameters the page accepts, its own header colour and
     * a report name.
     */
    private val detailPage = page(
        "detail",
        titles = mapOf("en-US" to "Detail", "fr-FR" to "Détail"),
        params = listOf("productCode", "lang"),
        pageSetting = JSONObject().put("headerBgColor", "#445566"),
        reportPageName = "detail_page",
    )

    /**
     * App-level defaults apply to every page: parameter values, header colour #112233 and the
     * close icon. The detail page's own colour is expected to win over the app's.
     */
    private fun storeDetailApp() = storeConfig(
        APP_ID to appConfig(
            defaultParams = """{"pro_code":"P1","lang":"en","other":"x"}""",
            pageSetting = JSONObject().put("headerBgColor", "#112233").put("showCloseIcon", "1"),
            paths = listOf(page("home", isHomePage = true, title = "Home"), detailPage),
        )
    )

    @Test
    fun openBuildsTheUrlMergesSettingsAndPicksTheTitleByLanguage() {
        storeDetailApp()
        // Selects the "fr-FR" entry of the page titles and becomes the language parameter.
        DPSDK.dpSdkConfig.setLanguage("fr-FR")
        val app = DPSDK.getDPApp(APP_ID).setDPAppConfig(DPAppConfig.Builder().setExtraUrlParams(mapOf("from" to "host")).build())
        val host = host()

        app.open(host, "detail")

        val page = startedPage(host)
        // productCode takes pro_code's P1 and lang takes "en" from the defaults. "other" is not a
        // page parameter, so it is dropped. The extra "from=host" follows, then language=fr-FR.
        val url = "$BASE_URL/detail?productCode=P1&lang=en&from=host&language=fr-FR"
        assertEquals(url, RecordingWebView.of(webViewOf(page)).lastLoadedUrl)
        assertEquals("Détail", page.findViewById<TextView>(R.id.tv_title).text.toString())
        val header = page.findViewById<View>(R.id.constraint_title)
        // The page's #445566 overrides the app's #112233, while the app-level showCloseIcon still
        // shows the close icon.
        assertEquals(0xFF445566.toInt(), (header.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.iv_base_title_close).visibility)
        val (event, params) = tracks.single()
        assertEquals(DPSDK.TrackEvent.OPEN_MINI_APP, event)
        // The tracked URL omits the language parameter that was added to the loaded URL.
        assertEquals("$BASE_URL/detail?productCode=P1&lang=en&from=host", params["url"])
        assertEquals("detail_page", params["reportPageName"])
    }

    @Test
    fun languageAlreadyInTheUrlIsNotAddedTwice() {
        storeConfig(APP_ID to appConfig())
        // A language passed as an extra parameter stops the SDK from appending its own.
        val app = DPSDK.getDPApp(APP_ID).setDPAppConfig(DPAppConfig.Builder().setExtraUrlParams(mapOf("language" to "de")).build())
        val host = host()

        app.open(host)

        assertEquals("$BASE_URL/home?language=de", RecordingWebView.of(webViewOf(startedPage(host))).lastLoadedUrl)
    }

    @Test
    fun prefetchedTemplateIsLoadedWithThePageUrlAsBase() {
        storeConfig(APP_ID to appConfig(prefetchUrls = listOf("https://m.example.com/app/home")))
        // The cached HTML is stored under the saved config version "1" and the name "home",
        // matching the prefetch URL's last segment.
        JsMmkvUtils.saveConfigVersion(APP_ID, "1")
        JsMmkvUtils.saveHtmlContent(APP_ID, "home", "1", "<html>cached</html>")
        val host = host()

        DPSDK.getDPApp(APP_ID).open(host)

        // The cached page is loaded as data, with the real page URL as its base.
        val loaded = RecordingWebView.of(webViewOf(startedPage(host))).lastLoadDataWithBaseURL
        assertEquals("<html>cached</html>", loaded.data)
        assertEquals("$BASE_URL/home?language=en_US", loaded.baseUrl)
    }

    @Test
    fun pageStartInjectsIdsSafeAreaAndCss() {
        val style = "body{font-family:'Noto Sans'}\n"
        storeConfig(APP_ID to appConfig(injectStyle = style))
        // Sets client id "client-9", which is expected in the injected scripts.
        DPSDK.setDPSdkConfig(DPSDKConfig.Builder().setClientId("client-9").setEnv("http://127.0.0.1:9").build())
        val host = host()
        DPSDK.getDPApp(APP_ID).open(host)
        val webView = webViewOf(startedPage(host))
        val shadow = RecordingWebView.of(webView)
        val url = shadow.lastLoadedUrl

        // Injection happens across these two callbacks: ids, the safe-area script as a javascript:
        // URL, and the app's style quoted as a JSON string.
        shadow.webViewClient.onPageStarted(webView, url, null)
        shadow.webViewClient.onPageFinished(webView, url)

        assertTrue(shadow.scripts.contains("window.__dp_miniApp_id = \"$APP_ID\";"))
        assertTrue(shadow.scripts.contains("window.__dp_clientId = \"client-9\";"))
        assertTrue(shadow.urls.any { it.startsWith("javascript:") && it.contains("--custom-safe-area-inset-top") })
        assertTrue(shadow.scripts.any { it.contains("style.innerHTML = ${JSONObject.quote(style)};") })
    }

    @Test
    fun openErrorsReachTheGlobalErrorListener() {
        // The second app is the normal config with its url field removed.
        storeConfig(APP_ID to appConfig(), "no-url" to appConfig().apply { remove("url") })
        val host = host()

        DPSDK.getDPApp("unknown").open(host, "home")
        DPSDK.getDPApp("no-url").open(host, "home")
        DPSDK.getDPApp(APP_ID).open(host, "missing")

        // An unknown id, an app without a url and an unknown page name each yield one code, in
        // this order, and no activity starts.
        assertEquals(listOf("APP_CONFIG_NOT_FOUND", "CONFIG_NOT_LOADED", "PAGE_NOT_FOUND"), errorCodes())
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun fragmentPageShowsTheSamePageInTheHostActivity() {
        storeConfig(APP_ID to appConfig())
        val host = host()

        val fragment = DPSDK.getDPApp(APP_ID).getFragmentPage(host, "home")!!
        val webView = show(host, fragment)

        assertEquals("$BASE_URL/home?language=en_US", RecordingWebView.of(webView).lastLoadedUrl)
        assertEquals("Home", fragment.requireView().findViewById<TextView>(R.id.tv_title).text.toString())
        // Opening as a fragment marks the tracked open event with isFragment true.
        assertEquals(true, tracks.single().second["isFragment"])
    }

    @Test
    fun plainUrlsLoadWithDefaultParamsAndBlankOnesAreRefused() {
        storeConfig(APP_ID to appConfig(defaultParams = """{"pro_code":"P7"}""", paths = listOf(page("home", isHomePage = true, params = listOf("productCode")))))
        val host = host()

        // A plain URL under the app's base maps to its configured page and gets productCode=P7
        // from pro_code, but no language parameter.
        DPSDK.openWebview(host, "$BASE_URL/home")
        assertEquals("$BASE_URL/home?productCode=P7", RecordingWebView.of(webViewOf(startedPage(host))).lastLoadedUrl)

        // An outside URL gets the language parameter and uses the given title "Other".
        DPSDK.getDPApp(APP_ID).open(host, "https://other.example.org/page", null, "Other")
        val page = startedPage(host)
        assertEquals("https://other.example.org/page?language=en_US", RecordingWebView.of(webViewOf(page)).lastLoadedUrl)
        assertEquals("Other", page.findViewById<TextView>(R.id.tv_title).text.toString())

        errors.clear()
        // A blank URL is refused with MISSING_URL.
        DPSDK.openWebview(host, " ")
        assertEquals(listOf("MISSING_URL"), errorCodes())
    }

    @Test
    fun appsAndPagesAreListedCopiedAndDroppedOnLogout() {
        storeConfig(APP_ID to appConfig(paths = listOf(page("home", isHomePage = true), page("orders"))), "app2" to appConfig())
        var apps: Set<String> = emptySet()
        DPSDK.getDPApps({ apps = it.keys })
        assertEquals(setOf(APP_ID, "app2"), apps)
        assertEquals(listOf("home", "orders"), DPSDK.getDPApp(APP_ID).getDPAppAllPageInfo().map { it.path })

        val intercept = NavigationBackInterceptListener { _, _, _, _ -> true }
        val urlListener: (androidx.fragment.app.FragmentActivity, java.net.URL) -> Unit = { _, _ -> }
        val original = DPSDK.getDPApp(APP_ID).setUrlChangeListener(urlListener)
            .setDPAppConfig(DPAppConfig.Builder().setExtraUrlParams(mapOf("a" to "b")).build())
        original.setNavigationBackInterceptListener(intercept)
        // The copy keeps the original's URL listener and extra parameters and is registered under
        // the new id "copy".
        val copy = DPSDK.copyDPApp(APP_ID, "copy")
        assertSame(urlListener, copy.urlChangeListener)
        assertEquals(mapOf("a" to "b"), copy.dpAppConfig.extraUrlParams)
        assertSame(copy, DPSDK.getDPApp("copy"))
        // Copying an unknown id still registers a new app under the target id.
        assertSame(DPSDK.copyDPApp("unknown", "fresh"), DPSDK.getDPApp("fresh"))

        // After logout, looking up the id returns a different instance from the one configured
        // before.
        DPSDK.logout()
        assertNotNull(DPSDK.getDPApp(APP_ID))
        assertTrue(DPSDK.getDPApp(APP_ID) !== original)
    }

    @Test
    fun theAppsThemeColorReachesTheSystemBars() {
        storeConfig(APP_ID to appConfig())
        val host = host()
        DPSDK.getDPApp(APP_ID).setDPAppConfig(DPAppConfig.Builder().setThemeColor(R.color.color_back_icon).build()).open(host)
        // The theme colour resource is applied to the page window's status bar.
        assertEquals(0xFF1565C0.toInt(), startedPage(host).window.statusBarColor)
    }

    @Test
    fun titleStyleReachesTheHeader() {
        storeConfig(APP_ID to appConfig())
        // Global style: serif at 12 sp. The app-level setTitleStyle below overrides the typeface,
        // while the global size still applies.
        DPSDK.setTitleStyle(Typeface.SERIF, 12f)
        val host = host()
        try {
            DPSDK.getDPApp(APP_ID).setTitleStyle(Typeface.MONOSPACE).open(host)
            val title = startedPage(host).findViewById<TextView>(R.id.tv_title)
            assertSame(Typeface.MONOSPACE, title.typeface)
            val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, title.resources.displayMetrics)
            assertEquals(px, title.textSize, 0.01f)
        } finally {
            // Resets the global title style so later tests start from the default.
            DPSDK.setTitleStyle(Typeface.DEFAULT, null)
        }
    }
}
