package com.lantavo.spark.dpweb

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * ShadowWebView that keeps every script and URL a WebView was given, not only the last one.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {

    val scripts = mutableListOf<String>()
    val urls = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    /** A javascript: URL runs in the page as on a device; it does not become the page's URL. */
    val view: WebView get() = realView as WebView

    @Implementation
    override fun loadUrl(url: String) {
        loaded += this
        urls += url
        if (!url.startsWith("javascript:")) super.loadUrl(url)
    }

    companion object {
        /** Every WebView that was given a URL, in order. */
        val loaded = LinkedHashSet<RecordingWebView>()

        fun of(webView: WebView): RecordingWebView = Shadow.extract(webView)
    }
}
