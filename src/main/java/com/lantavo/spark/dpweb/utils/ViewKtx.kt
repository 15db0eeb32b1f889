/*
 * String extensions that pull pieces out of URLs, mostly through Android's Uri, plus a check for
 * right-to-left language codes. URLs containing "#/" are split by hand, because their route sits
 * in the fragment and not in the path.
 */
package com.lantavo.spark.dpweb.utils

import android.net.Uri
import java.net.URL

fun String.getLastPathSegment(): String? {
    if (this.contains("#/")) {
        val fragmentPath = this.substringAfter("#/").substringBefore('?')
        return fragmentPath.split('/').lastOrNull { it.isNotBlank() }
    }
    return Uri.parse(this).lastPathSegment
}

fun String.getSchemeUrlWithoutParameters(): String {
    val url = this
    try {
        val parsedUrl = Uri.parse(url)
        val scheme = parsedUrl.scheme
        val host = parsedUrl.host
        val path = parsedUrl.path
        val fragment = parsedUrl.fragment
        val result = StringBuilder()
        if (scheme != null) {
            result.append(scheme).append("://")
        }
        if (host != null) {
            result.append(host)
        }
        if (path != null && path != "/") {
            result.append(path)
        }
        if (fragment != null) {
            result.append("#").append(fragment)
        }
        return result.toString()
    } catch (e: Exception) {
        e.printStackTrace()
        // 如果解析失败，返回原始URL
        return url
    }
}

fun String.getUrlWithoutParameters(): String {
    val url = this
    try {
        val parsedUrl = Uri.parse(url)
        val scheme = parsedUrl.scheme
        val host = parsedUrl.host
        val path = parsedUrl.path
        val fragment = parsedUrl.fragment
        val result = StringBuilder()
        if (host != null) {
            result.append(host)
        }
        if (path != null && path != "/") {
            result.append(path)
        }
        if (fragment != null) {
            result.append("#").append(fragment)
        }
        return result.toString()
    } catch (e: Exception) {
        e.printStackTrace()
        // 如果解析失败，返回原始URL
        return url
    }
}

fun String.toUrlOrNull(): URL? {
    if (!this.startsWith("http://") && !this.startsWith("https://")) return null
    return try {
        URL(this)
    } catch (e: Exception) {
        null
    }
}

fun isRtlLanguage(lang: String?): Boolean {
    // "fa_IR" and "ar-SA" reduce to "fa" and "ar", and null input returns false.
    val base = lang
        ?.substringBefore('-')?.substringBefore('_')
        ?.lowercase()
    // 常用 RTL 语言
    val rtlSet = setOf("ar", "he", "iw", "fa", "ur", "ku", "ps", "yi", "dv", "sd", "ug", "arc", "syc", "ks")
    return base != null && base in rtlSet
}
