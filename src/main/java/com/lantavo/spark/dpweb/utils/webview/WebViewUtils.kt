package com.lantavo.spark.dpweb.utils.webview

import android.webkit.WebSettings
import android.webkit.WebView

object WebViewUtils {

    /**
     * Settings every SDK WebView starts with; pages run scripts and keep DOM storage.
     */
    @JvmStatic
    fun setupWebView(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            defaultTextEncodingName = "UTF-8"
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
    }
}
