/*
 * Chrome client for the fragment variant. The base client is built with the hosting activity,
 * while title and progress updates go to the fragment's own UI fields, matching the activity
 * client's logic.
 */
package com.lantavo.spark.dpweb.ui

import android.view.View
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.lantavo.spark.dpweb.utils.webview.MyWebChromeClient

/**
 * JsWebViewFragment 对应的 WebChromeClient。
 *
 * 作用：
 * - 监听页面标题/加载进度，并同步到 Fragment 持有的 UI 组件。
 */
class JsWebViewFragmentChromeClient(
    activity: FragmentActivity,
    private val fragment: JsWebViewFragment
) : MyWebChromeClient(activity) {

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // 同步标题到 Fragment 的标题栏/自定义 UI
        fragment.updateWebTitle(title)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // 进度条始终隐藏；进度非 100 时同步进度值
        if (newProgress == 100) {
            fragment.progressBar?.visibility = View.GONE
        } else {
            fragment.progressBar?.visibility = View.GONE
            // Null-safe calls skip the update when the fragment has no progress bar. At 100 only
            // visibility is set, so the stored progress stays at the last lower value.
            fragment.progressBar?.progress = newProgress
        }
    }
}
