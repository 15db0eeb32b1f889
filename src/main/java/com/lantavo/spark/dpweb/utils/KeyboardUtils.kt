/*
 * Each instance keeps one global layout listener on the decor view, and registering again removes
 * the previous listener first. On each layout pass, the height is the root height minus the bottom
 * of the visible frame, clamped at 0. The listener is called only when that height changes.
 */
package com.lantavo.spark.dpweb.utils

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Reports the soft keyboard's height in pixels (0 when hidden) whenever it changes.
 */
class KeyboardUtils {

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    fun registerSoftInputChangedListener(activity: Activity, listener: (Int) -> Unit) {
        unregisterSoftInputChangedListener(activity)
        val decorView = activity.window.decorView
        // Starting at -1 means the first layout always reports, even a height of 0.
        var lastHeight = -1
        val layout = ViewTreeObserver.OnGlobalLayoutListener {
            val visible = Rect()
            decorView.getWindowVisibleDisplayFrame(visible)
            // A root of 2400 with a visible bottom of 1500 gives 900; a visible bottom below the
            // root height would go negative and reads as 0.
            val height = (decorView.rootView.height - visible.bottom).coerceAtLeast(0)
            if (height != lastHeight) {
                lastHeight = height
                listener(height)
            }
        }
        decorView.viewTreeObserver.addOnGlobalLayoutListener(layout)
        layoutListener = layout
    }

    fun unregisterSoftInputChangedListener(activity: Activity) {
        layoutListener?.let { activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        layoutListener = null
    }
}
