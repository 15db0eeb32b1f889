/*
 * Fun interface, so a lambda can implement this back-navigation callback that returns a Boolean.
 */
package com.lantavo.spark.dpweb.web.listener

import androidx.fragment.app.FragmentActivity
import java.net.URL

fun interface NavigationBackInterceptListener {
    fun onBackIntercept(
        activity: FragmentActivity,
        url: URL?,
        backType: Int,
        steps: String?
    ): Boolean
}
