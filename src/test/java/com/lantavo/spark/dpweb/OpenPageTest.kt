/*
 * Checks that opening a stored app's page by name starts JsWebViewActivity. The page loads
 * BASE_URL plus the path "home" with language=en_US appended, and the header shows the page's
 * configured title.
 */
package com.lantavo.spark.dpweb

import android.widget.TextView
import com.lantavo.spark.dpweb.ui.JsWebViewActivity
import com.lantavo.spark.dpweb.utils.JsMmkvUtils
import com.lantavo.spark.dpweb.web.DPSDK
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenPageTest : SdkTestBase() {

    @Test
    fun openStartsThePageWithItsUrlAndTitle() {
        // The app config is written straight to storage, so no server fetch is involved.
        JsMmkvUtils.saveConfig(TestConfigs.document(TestConfigs.APP_ID to TestConfigs.appConfig()))
        val host = host()

        DPSDK.getDPApp(TestConfigs.APP_ID).open(host, "home")

        val intent = shadowOf(host).nextStartedActivity
        assertEquals(JsWebViewActivity::class.java.name, intent.component?.className)
        // Builds the page activity from the intent the host tried to start.
        val page = pageFor(intent)
        assertEquals("${TestConfigs.BASE_URL}/home?language=en_US", shadowOf(webViewOf(page)).lastLoadedUrl)
        assertEquals("Home", page.findViewById<TextView>(R.id.tv_title).text.toString())
    }
}
