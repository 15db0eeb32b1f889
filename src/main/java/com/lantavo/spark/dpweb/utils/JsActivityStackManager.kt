/*
 * Holds one shared instance, whose callbacks init registers on a single Application. It records
 * each created JsWebViewActivity under a key of its class name and identity hash, and drops it
 * when destroyed. finishAllActivities finishes every recorded page that is not already finishing.
 */
package com.lantavo.spark.dpweb.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.lantavo.spark.dpweb.ui.JsWebViewActivity

/**
 * Tracks the open SDK pages (JsWebViewActivity) in the order they opened.
 */
class JsActivityStackManager private constructor() {

    /**
     * LinkedHashMap keeps the pages in the order they were created.
     */
    val activitySet = LinkedHashMap<String, Activity>()

    fun finishAllActivities() {
        // The loop iterates over a copy, so removals from the map during the loop do not disturb
        // it.
        activitySet.values.toList().forEach { if (!it.isFinishing) it.finish() }
    }

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity is JsWebViewActivity) activitySet[key(activity)] = activity
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Activities that were never recorded have no key here, so removing them does nothing.
            activitySet.remove(key(activity))
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    private fun key(activity: Activity) = "${activity.javaClass.name}@${System.identityHashCode(activity)}"

    companion object {
        private val instance = JsActivityStackManager()
        private var registeredOn: Application? = null

        fun init(context: Context) {
            // A context whose application context is not an Application registers nothing.
            val app = context.applicationContext as? Application ?: return
            synchronized(this) {
                // Registering the same app again does nothing; a different app takes the callbacks
                // from the previous one.
                if (registeredOn === app) return
                registeredOn?.unregisterActivityLifecycleCallbacks(instance.callbacks)
                app.registerActivityLifecycleCallbacks(instance.callbacks)
                registeredOn = app
            }
        }

        fun getInstance(): JsActivityStackManager = instance
    }
}
