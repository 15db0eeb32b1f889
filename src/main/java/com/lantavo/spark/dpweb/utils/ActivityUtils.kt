/*
 * Tells whether an activity is neither finishing nor destroyed.
 */
package com.lantavo.spark.dpweb.utils

import android.app.Activity

object ActivityUtils {

    fun isAlive(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed
}
