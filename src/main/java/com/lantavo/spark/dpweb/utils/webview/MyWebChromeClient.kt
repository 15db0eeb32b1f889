package com.lantavo.spark.dpweb.utils.webview

import android.webkit.WebChromeClient
import androidx.fragment.app.FragmentActivity

/**
 * Base of the SDK pages' chrome clients, made for the activity that shows the page.
 */
open class MyWebChromeClient(activity: FragmentActivity) : WebChromeClient()
