package com.lantavo.spark.dpweb.utils

import android.content.Context
import android.webkit.WebView

object ViewUtils {

    /**
     * Keeps page text at 100% whatever the system font scale is.
     */
    fun webViewFitSystemFontScale(webView: WebView) {
        webView.settings.textZoom = 100
    }

    fun dip2px(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
