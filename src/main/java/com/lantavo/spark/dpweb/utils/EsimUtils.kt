/*
 * Sends the user to the system wireless settings, where eSIMs are usually managed. If no activity
 * resolves that intent, or starting it throws, it falls back to the top-level settings screen.
 */
package com.lantavo.spark.dpweb.utils

import android.content.Context
import android.content.Intent
import android.provider.Settings

object EsimUtils {
    fun openEsimSettings(context: Context) {
        try {
            // 1. 创建无线设置页面的Intent
            val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)

            // 2. 直接指定eSIM管理（适用于多SIM设备）
            intent.putExtra("EXTRA_SUB_ID", -1)

            // 3. 添加关键标志
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        // NEW_TASK lets this start from a non-activity context such as an
                        // application context.
                        Intent.FLAG_ACTIVITY_CLEAR_TOP

            // 4. 检查是否可解析
            if (intent.resolveActivity(context.packageManager) != null) {
                // Resolving first avoids ActivityNotFoundException on builds that lack this
                // screen.
                context.startActivity(intent)
            } else {
                //可能不支持
                goSetting(context)
            }
        } catch (e: Exception) {
            // 处理某些定制系统可能的异常
            goSetting(context)
        }
    }

    /**
     * Last resort: it opens general settings, and if even this fails nothing happens and no error
     * reaches the caller.
     */
    fun goSetting(context: Context){
        try {
            val intent = Intent(Settings.ACTION_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Exception) {
        }
    }
}
