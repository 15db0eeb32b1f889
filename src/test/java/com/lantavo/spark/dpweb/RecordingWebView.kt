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
    @Implementation
    override fun loadUrl(url: String) {
        urls += url
        if (!url.startsWith("javascript:")) super.loadUrl(url)
    }

    companion object {
        fun of(webView: WebView): RecordingWebView = Shadow.extract(webView)
    }
}
