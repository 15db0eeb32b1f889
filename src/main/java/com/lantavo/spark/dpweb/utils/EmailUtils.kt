/*
 * Opens an email chooser from a mailto link. It reads the recipient, subject and body from the
 * link, then builds a clean, encoded mailto intent from them. If the link cannot be parsed, a
 * plain substring parse is tried instead. All failures are swallowed silently.
 */
package com.lantavo.spark.dpweb.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri

object EmailUtils {

    fun processAndSendEmail(context: Context, url: String) {
        try {
            val correctUri = url.replaceFirst("mailto:", "mailto://", ignoreCase = false)
            val uri = correctUri.toUri()
            val recipient = uri.authority ?: ""
            val subject = uri.getQueryParameter("subject") ?: ""
            val body = uri.getQueryParameter("body") ?: ""
            sendEmailSmart(context, recipient, subject, body)
        } catch (_: Exception) {
            // Any exception in the URI path, including one from sending, falls back to text
            // parsing of the raw link.
            fallbackParse(context, url)
        }
    }

    private fun fallbackParse(context: Context, url: String) {
        try {
            val decoded = Uri.decode(url)
            // Plain substring parsing on decoded text, so body takes everything after "body=". The
            // recipient follows the scheme in any case, and a missing subject or body is empty.
            val recipient = decoded.substringAfter(":").substringBefore("?")
            val subject = decoded.substringAfter("subject=", "").substringBefore("&")
            val body = decoded.substringAfter("body=", "")
            sendEmailSmart(context, recipient, subject, body)
        } catch (_: Exception) {
        }
    }

    fun sendEmailSmart(context: Context, recipient: String, subject: String, body: String) {
        try {
            // Subject and body are encoded again because this string is rebuilt from decoded
            // values; they also go in as extras for clients that ignore the URI query.
            val mailtoUri = "mailto:$recipient?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}"
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = mailtoUri.toUri()
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, body)
            }
            // The chooser lets the user pick a client; if no activity can handle it, the exception
            // is ignored.
            context.startActivity(Intent.createChooser(intent, "Select Email Client"))
        } catch (_: Exception) {
        }

    }
}
