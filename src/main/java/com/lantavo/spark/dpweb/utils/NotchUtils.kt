/*
 * Estimates the height of the top screen cutout in pixels and converts pixels to CSS units for a
 * WebView. getNotchHeight first asks the window's DisplayCutout on API 28 and later. Failing that,
 * it picks a fallback by Build.MANUFACTURER: a reflection call, the status bar height from
 * BarUtils, or a system dimension resource. It returns 0 when nothing matches, and each fallback
 * returns 0 instead of throwing when its source is missing.
 */
package com.lantavo.spark.dpweb.utils

import android.app.Activity
import android.content.Context
import android.os.Build

object NotchUtils {

    // 获取刘海高度
    fun getNotchHeight(context: Context): Int {
        // Android P 及以上通过 DisplayCutout 获取
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only an Activity context with attached window insets can yield a cutout; otherwise,
            // or when no cutout is reported, the manufacturer checks below run.
            val displayCutout = (context as? Activity)?.window?.decorView?.rootWindowInsets?.displayCutout
            if (displayCutout != null) {
                return displayCutout.safeInsetTop
            }
        }
        // 其他机型通过厂商接口获取
        return when {
            isHuawei() -> getHuaweiNotchHeight(context)
            isOppo() -> getOppoNotchHeight(context)
            isVivo() -> getVivoNotchHeight(context)
            isXiaomi() -> getXiaomiNotchHeight(context)
            else -> 0
        }
    }

    // 华为手机适配
    private fun isHuawei(): Boolean {
        return Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)
    }

    private fun getHuaweiNotchHeight(context: Context): Int {
        try {
            val hwNotchSizeUtil = context.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            val getNotchSize = hwNotchSizeUtil.getMethod("getNotchSize")
            // The static method is invoked with the class itself as receiver, and element 1 of the
            // returned array is taken; any reflection or cast failure gives 0.
            val notchSize = getNotchSize.invoke(hwNotchSizeUtil) as Array<*>
            return notchSize[1] as Int
        } catch (e: Exception) {
            return 0
        }
    }

    // OPPO手机适配
    private fun isOppo(): Boolean {
        return Build.MANUFACTURER.equals("OPPO", ignoreCase = true)
    }

    private fun getOppoNotchHeight(context: Context): Int {
        return BarUtils.getStatusBarHeight()
    }

    // vivo手机适配
    private fun isVivo(): Boolean {
        return Build.MANUFACTURER.equals("vivo", ignoreCase = true)
    }

    private fun getVivoNotchHeight(context: Context): Int {
        return BarUtils.getStatusBarHeight()
    }

    // 小米手机适配
    private fun isXiaomi(): Boolean {
        return Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
    }

    private fun getXiaomiNotchHeight(context: Context): Int {
        val resourceId = context.resources.getIdentifier("notch_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }

    /***
     * 根据 物理像素 转化 为 css 像素 ，方便给webview使用
     */
    fun physicalToCssPixels(context: Context, physicalPixels: Int): Float {
        // For example, 110 physical pixels at density 2.75 give 40.0 CSS pixels.
        val density: Float = context.resources.displayMetrics.density
        return physicalPixels / density
    }
}
