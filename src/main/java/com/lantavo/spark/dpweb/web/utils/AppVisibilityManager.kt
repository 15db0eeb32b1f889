/*
 * Tracks whether the app is in the foreground and which Activity was most recently started or
 * resumed. init registers activity lifecycle and component callbacks once. Each start, resume,
 * pause or stop bumps a counter and recomputes the foreground state from the counters plus the
 * process importance, while TRIM_MEMORY_UI_HIDDEN forces it to background. Listeners hear only
 * real changes, and awaitForegroundThen runs an action at once or on the next switch to visible.
 */
package com.lantavo.spark.dpweb.web.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import android.os.Process
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

object AppVisibilityManager {

    interface OnAppVisibilityChangedListener {
        fun onVisibilityChanged(visible: Boolean)
    }

    private lateinit var app: Application

    @Volatile
    private var initialized: Boolean = false

    @Volatile
    private var currentActivityRef: WeakReference<Activity>? = null

    @Volatile
    private var isForeground = false

    /**
     * The counters only grow; the foreground state comes from their differences, so 3 started and
     * 2 stopped means one activity is still started.
     */
    private var startedCount = 0

    private var stoppedCount = 0

    private var resumedCount = 0

    private var pausedCount = 0

    /**
     * Copy-on-write, so a listener can remove itself during notification, as the one in
     * awaitForegroundThen does.
     */
    private val listeners = CopyOnWriteArraySet<OnAppVisibilityChangedListener>()

    fun init(application: Application) {
        // Later calls are ignored, so the first Application given is the one kept and the
        // callbacks are registered only once.
        if (initialized) return

        app = application
        initialized = true
        // Seeds the state before any callback; with every counter at zero, only the process
        // importance can make this true.
        isForeground = computeForeground()

        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                startedCount++
                currentActivityRef = WeakReference(activity)
                notifyIfChanged()
            }

            override fun onActivityResumed(activity: Activity) {
                resumedCount++
                currentActivityRef = WeakReference(activity)
                notifyIfChanged()
            }

            override fun onActivityPaused(activity: Activity) {
                pausedCount++
                notifyIfChanged()
            }

            override fun onActivityStopped(activity: Activity) {
                stoppedCount++
                notifyIfChanged()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                // Clears the reference only when the destroyed activity is the one held;
                // destroying any other activity leaves it in place.
                if (currentActivityRef?.get() === activity) {
                    currentActivityRef = null
                }
            }
        })

        app.registerComponentCallbacks(object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Forces background even while the counters still show a started activity; the
                // next lifecycle callback recomputes from the counters.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    updateForeground(false)
                }
            }

            override fun onConfigurationChanged(newConfig: Configuration) {}
            override fun onLowMemory() {}
        })
    }

    /**
     * Custom foreground state
     */
    fun isAppInForeground(): Boolean = isForeground

    /**
     * Most recently started or resumed Activity
     */
    fun getCurrentActivity(): Activity? = currentActivityRef?.get()

    fun addListener(listener: OnAppVisibilityChangedListener) {
        listeners.add(listener)
        // A listener added while in foreground gets an immediate true, so it does not wait for a
        // change.
        if (isForeground) listener.onVisibilityChanged(true)
    }

    fun removeListener(listener: OnAppVisibilityChangedListener) {
        listeners.remove(listener)
    }

    fun removeAllListener() {
        listeners.clear()
    }

    /**
     * When not in foreground, the action runs once on the next visible event. If the state turns
     * foreground between the check and addListener, the immediate notification from addListener
     * still runs it.
     */
    fun awaitForegroundThen(action: () -> Unit) {
        if (isForeground) {
            action()
            return
        }

        val listener = object : OnAppVisibilityChangedListener {
            override fun onVisibilityChanged(visible: Boolean) {
                if (visible) {
                    removeListener(this)
                    action()
                }
            }
        }
        addListener(listener)
    }

    private fun notifyIfChanged() {
        val now = computeForeground()
        updateForeground(now)
    }

    private fun updateForeground(foreground: Boolean) {
        // Repeated values are dropped, so listeners are told only about real transitions.
        if (isForeground == foreground) return

        isForeground = foreground
        listeners.forEach { it.onVisibilityChanged(isForeground) }
    }

    /**
     * Activity lifecycle + process importance
     */
    private fun computeForeground(): Boolean {
        // Any one source is enough: 1 started with 1 stopped, but 2 resumed with 1 paused, still
        // counts as foreground.
        return (startedCount > stoppedCount)
                || (resumedCount > pausedCount)
                || isAppInForegroundByProcess()
    }

    /**
     * Check process importance
     */
    @SuppressLint("MissingPermission")
    private fun isAppInForegroundByProcess(): Boolean {
        return try {
            // Any exception, a missing service or no entry for this pid all give false, leaving
            // the result to the counters.
            val am = app.getSystemService(Application.ACTIVITY_SERVICE) as? ActivityManager
            val pid = Process.myPid()
            am?.runningAppProcesses?.firstOrNull { it.pid == pid }?.run {
                // Only FOREGROUND and VISIBLE importance count; every other importance gives
                // false.
                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
            } ?: false
        } catch (e: Exception) {
            false
        }
    }
}
