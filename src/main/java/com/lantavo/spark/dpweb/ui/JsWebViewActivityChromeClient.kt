/*
 * Chrome client for the web page activity. The base MyWebChromeClient handles each title and
 * progress callback first, and then the result is passed to the activity's UI.
 */
package com.lantavo.spark.dpweb.ui

import android.view.View
import android.webkit.WebView
import com.lantavo.spark.dpweb.utils.webview.MyWebChromeClient

/**
 * JsWebViewActivity 的 WebChromeClient。
 *
 * 作用：
 * - 把 WebView 的 title / progress 回调转发给 Activity 去更新 UI。
 *
 */
class JsWebViewActivityChromeClient(
    private val activity: JsWebViewActivity
) : MyWebChromeClient(activity) {

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        activity.updateWebTitle(title)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // 进度条始终隐藏；progress 非 100 时同步进度值
        if (newProgress == 100) {
            activity.progressBar?.visibility = View.GONE
        } else {
            activity.progressBar?.visibility = View.GONE
            // progressBar may be null, so each access does nothing when it is absent. Progress is
            // written only below 100, so the bar keeps its last partial value after loading ends.
            activity.progressBar?.progress = newProgress
        }
    }
}
