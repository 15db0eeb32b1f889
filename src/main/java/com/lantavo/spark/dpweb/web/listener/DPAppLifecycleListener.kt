/*
 * Callbacks a host receives as a mini app page launches, resumes, pauses, closes or fails. Each
 * gets the activity, a possibly null DPApp and the page name, and onError also gets the
 * JsException.
 */
package com.lantavo.spark.dpweb.web.listener

import androidx.fragment.app.FragmentActivity
import com.lantavo.spark.dpweb.entity.JsException
import com.lantavo.spark.dpweb.web.dpapp.DPApp

interface DPAppLifecycleListener {

    fun onLaunch(activity: FragmentActivity, mDPApp: DPApp?, pageName: String)

    fun onResume(activity: FragmentActivity, mDPApp: DPApp?, pageName: String)

    fun onPause(activity: FragmentActivity, mDPApp: DPApp?, pageName: String)

    fun onClose(activity: FragmentActivity, mDPApp: DPApp?, pageName: String)

    fun onError(
        activity: FragmentActivity,
        mDPApp: DPApp?,
        exception: JsException,
        pageName: String
    )
}
