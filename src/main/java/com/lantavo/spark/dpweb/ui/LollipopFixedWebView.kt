package com.lantavo.spark.dpweb.ui

import android.content.Context
import com.lantavo.spark.dpweb.BridgeWebView

/**
 * The pooled bridge WebView; it keeps the context it is given (PreloadWebView's
 * MutableContextWrapper) so a pooled view can be moved to the activity that takes it.
 */
class LollipopFixedWebView(context: Context) : BridgeWebView(context)
