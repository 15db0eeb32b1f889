/*
 * Callbacks for a security dialog's positive click, which returns a Boolean, and its dismissal;
 * both get the activity, app, step, code and message.
 */
package com.lantavo.spark.dpweb.web.listener

import androidx.fragment.app.FragmentActivity
import com.lantavo.spark.dpweb.web.dpapp.DPApp

interface SecurityDialogListener {
    fun onPositiveClick(
        activity: FragmentActivity,
        app: DPApp,
        step: String,
        code: String,
        msg: String
    ): Boolean

    fun onDismiss(
        activity: FragmentActivity,
        app: DPApp,
        step: String,
        code: String,
        msg: String
    )
}
