/*
 * Reads the system status bar height dimen; returns 0 when no such resource id is found.
 */
package com.lantavo.spark.dpweb.utils

import android.content.res.Resources

object BarUtils {

    fun getStatusBarHeight(): Int {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
