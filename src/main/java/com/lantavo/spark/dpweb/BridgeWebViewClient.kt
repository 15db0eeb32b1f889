package com.lantavo.spark.dpweb

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Puts the bridge script into each page once it has loaded; pages started before that get their
 * native messages when it is in.
 */
open class BridgeWebViewClient(private val webView: BridgeWebView?) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        webView?.onBridgePageStarted()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        webView?.injectBridge()
    }
}
