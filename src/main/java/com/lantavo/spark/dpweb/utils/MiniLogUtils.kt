/*
 * Writes messages to logcat under the tag MiniLog only when the SDK config has logging enabled.
 */
package com.lantavo.spark.dpweb.utils

import android.util.Log
import com.lantavo.spark.dpweb.web.DPSDK

object MiniLogUtils {

    fun innerLog(msg: String?) {
    }

    fun outerLog(msg: String?) {
        if (DPSDK.getDPSdkConfig().isLog) {
            Log.i("MiniLog", msg ?: "")
        }
    }
}
