/*
 * Returns device and app strings. The version name is empty when the lookup fails or has none, and
 * phone info is the brand and model joined by a space.
 */
package com.lantavo.spark.dpweb.utils

import android.content.Context
import android.os.Build

object AppUtils {

    fun getVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    fun getOSVersion(): String = Build.VERSION.RELEASE ?: ""

    fun getPhoneInfo(): String = "${Build.BRAND} ${Build.MODEL}"
}
