/*
 * No-op implementation of DPAppLifecycleListener, left open so a subclass overrides only the
 * callbacks it needs. onError alone does work, logging the error code and message through
 * MiniLogUtils.outerLog.
 */
package com.lantavo.spark.dpweb.web.listener

import androidx.fragment.app.FragmentActivity
import com.lantavo.spark.dpweb.entity.JsException
import com.lantavo.spark.dpweb.utils.MiniLogUtils
import com.lantavo.spark.dpweb.web.dpapp.DPApp

open class DefaultDPAppLifecycleListener : DPAppLifecycleListener {

    override fun onLaunch(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) {

    }

    override fun onResume(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) {

    }

    override fun onPause(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) {

    }

    override fun onClose(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) {

    }

    override fun onError(
        activity: FragmentActivity,
        mDPApp: DPApp?,
        exception: JsException,
        pageName: String
    ) {
        // A subclass that overrides onError without calling super loses this log line.
        MiniLogUtils.outerLog("Lifecycle onError: code=${exception.errCode}, msg=${exception.msg}")
    }
}
