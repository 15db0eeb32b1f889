package com.lantavo.spark.dpweb

import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.lantavo.spark.dpweb.ui.JsWebViewActivity
import com.lantavo.spark.dpweb.utils.JsMmkvUtils
import com.lantavo.spark.dpweb.utils.JsWebConfigUtils
import com.lantavo.spark.dpweb.web.DPSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenPageTest {

    @Before
    fun setUp() {
        DPSDK.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        DPSDK.logout()
    }

    @Test
    fun openStartsThePageWithItsUrlAndTitle() {
        JsMmkvUtils.saveConfig(TestConfigs.document(TestConfigs.APP_ID to TestConfigs.appConfig()))
        JsWebConfigUtils.getAllConfig()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        DPSDK.getDPApp(TestConfigs.APP_ID).open(host, "home")

        val intent = shadowOf(host).nextStartedActivity
        assertEquals(JsWebViewActivity::class.java.name, intent.component?.className)
        val page = Robolectric.buildActivity(JsWebViewActivity::class.java, intent).setup().get()
        val webView = page.findViewById<LinearLayout>(R.id.ll_webview).getChildAt(0) as BridgeWebView
        assertEquals("${TestConfigs.BASE_URL}/home?language=en_US", shadowOf(webView).lastLoadedUrl)
        assertEquals("Home", page.findViewById<TextView>(R.id.tv_title).text.toString())
    }
}
