package com.lantavo.spark.dpweb.utils.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.lantavo.spark.dpweb.utils.EmailUtils

object WebViewSchemeHelper {

    private val WEB_SCHEMES = setOf("http", "https", "about", "javascript", "data", "file")

    /**
     * Hands a non-web link to the system: mailto through the email chooser, any other scheme
     * (tel:, sms:, intent: ...) as ACTION_VIEW. Returns false for web links and null.
     */
    fun handleScheme(activity: Activity, url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val scheme = url.substringBefore(":", "").lowercase()
        if (scheme.isEmpty() || scheme in WEB_SCHEMES) return false
        if (scheme == "mailto") {
            EmailUtils.processAndSendEmail(activity, url)
            return true
        }
        try {
            val intent = if (scheme == "intent") {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            activity.startActivity(intent)
        } catch (_: Exception) {
        }
        return true
    }
}
