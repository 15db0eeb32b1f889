/*
 * Serves example/data from a ConfigServer and starts ExampleActivity with that server's URL. It
 * then pumps the main looper until the host starts an activity or 15 seconds pass. The started
 * intent is used to build a JsWebViewActivity, and the run prints what its WebView loaded and the
 * page title.
 */
package com.lantavo.spark.dpweb.example

import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.lantavo.spark.dpweb.R
import com.lantavo.spark.dpweb.ui.JsWebViewActivity
import configserver.ConfigServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the example under Robolectric against the config server stand-in serving example/data,
 * and prints what comes back (scripts/example.sh).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {

    @Test
    fun run() {
        // use closes the server when the block ends, including the early return below.
        ConfigServer(File("example/data")).use { server ->
            println("config server: ${server.url}")
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
                .putExtra(ExampleActivity.EXTRA_SERVER_URL, server.url)
            val host = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()

            // Each round idles the main looper and then sleeps 20 ms, so background work can
            // finish and post back before the next check for a started activity.
            val end = System.currentTimeMillis() + 15_000
            var pageIntent: Intent? = null
            while (pageIntent == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                pageIntent = shadowOf(host).nextStartedActivity
            }
            // If nothing was opened in time, the run prints a note and returns without failing.
            if (pageIntent == null) {
                println("no page was opened")
                return
            }
            val page = Robolectric.buildActivity(JsWebViewActivity::class.java, pageIntent).setup().get()
            // The page's WebView is expected to be the first child of ll_webview.
            val webView = page.findViewById<LinearLayout>(R.id.ll_webview).getChildAt(0)
            val shadow = shadowOf(webView as android.webkit.WebView)
            // A template loaded with a base URL is preferred and printed as its length and base
            // URL. Otherwise the last URL passed to loadUrl is shown.
            val loaded = shadow.lastLoadDataWithBaseURL?.let { "template (${it.data.length} chars) at ${it.baseUrl}" }
                ?: shadow.lastLoadedUrl
            println("page loads: $loaded")
            println("page title: ${page.findViewById<TextView>(R.id.tv_title).text}")
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
