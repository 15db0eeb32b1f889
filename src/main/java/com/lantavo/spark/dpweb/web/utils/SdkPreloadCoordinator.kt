/*
 * Preloads the configured web URL list in the background and keeps retrying until every URL has
 * loaded once, giving up after a capped number of attempts. There are three triggers: a direct
 * trigger call, a resumed host activity, and the network coming back. Each goes through
 * resolvePreloadRequest, which checks completion, a pending retry, foreground state, network, a
 * live current activity and which URLs have already loaded. A request that passes goes to
 * startPreload, whose helper callback either finishes the job or leads to handlePreloadFailure and
 * a delayed retry on the main looper. onConfigChanged must run first to reset counters and
 * register the listeners; success and release both remove them.
 */
package com.lantavo.spark.dpweb.web.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.lantavo.spark.dpweb.ui.JsWebViewActivity
import com.lantavo.spark.dpweb.ui.PreloadWebView
import com.lantavo.spark.dpweb.utils.ActivityUtils
import com.lantavo.spark.dpweb.utils.JsWebConfigUtils
import com.lantavo.spark.dpweb.utils.MiniLogUtils
import com.lantavo.spark.dpweb.web.DPSDK

/**
 * Holds only the Application, which is used to reach ConnectivityManager and to register activity
 * lifecycle callbacks.
 */
internal class SdkPreloadCoordinator(
    private val application: Application
) {
    private companion object {
        /** Maximum number of preload attempts */
        const val MAX_PRELOAD_COUNT = 20
        /** Delay before a scheduled preload retry */
        const val PRELOAD_RETRY_DELAY_MS = 5_000L
    }

    /**
     * True from the start of an attempt until its helper callback runs; while set, startPreload
     * refuses new attempts and schedulePreloadRetry posts nothing.
     */
    @Volatile
    private var isPreloading = false

    /**
     * Allows at most one pending retry runnable, and resolvePreloadRequest drops every trigger
     * while it is set; cancelScheduledPreloadRetry and the runnable itself clear it.
     */
    @Volatile
    private var isRetryScheduled = false

    /**
     * Last observed network state, compared in handleNetworkStateChanged so that only an
     * unavailable-to-available change starts a preload.
     */
    @Volatile
    private var lastKnownNetworkAvailable = false

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Collects URLs loaded by any attempt so later attempts request only the rest; the set drops
     * duplicates and keeps insertion order, and only resetState clears it.
     */
    private val succeededPreloadUrls = linkedSetOf<String>()

    private var webPreLoadHelper: BaseWebPreLoadHelper? = null
    private var preloadRetryRunnable: Runnable? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Counts attempts that actually started; startPreload refuses once it reaches
     * MAX_PRELOAD_COUNT, and only resetState sets it back to zero.
     */
    private var preLoadCount = 0
    private var preloadRetryCount = 0
    /**
     * Set by a successful result, or by resolvePreloadRequest when no URLs are pending;
     * hasSuccessfulPreload returns it.
     */
    private var isFinishPreUrlList = false
    private var isNetworkCallbackRegistered = false
    private var isActivityLifecycleRegistered = false
    /**
     * Makes the retry-exhausted failure event fire at most once until resetState.
     */
    private var retryExhaustedReported = false

    private data class PreloadRequest(
        val activity: FragmentActivity,
        val urls: List<String>
    )

    private enum class RetryEvent {
        SKIPPED_MAX_ATTEMPTS,
        SCHEDULED,
        EXECUTED
    }

    /**
     * Skip carries the message that enqueuePreload logs, and Ready carries the pending request
     * plus totalCount, the size of the full configured list.
     */
    private sealed interface PreloadResolution {
        data class Skip(
            val message: String
        ) : PreloadResolution

        data class Ready(
            val request: PreloadRequest,
            val totalCount: Int
        ) : PreloadResolution
    }

    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
            // Only FragmentActivity hosts trigger, matching the cast in resolvePreloadRequest, and
            // JsWebViewActivity is excluded; the preload then uses whatever AppVisibilityManager
            // reports as current, not necessarily this activity.
            if (activity is FragmentActivity && activity !is JsWebViewActivity) {
                enqueuePreload("activity_resumed")
            }
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }

    /**
     * Resetting first gives a new configuration a fresh set of MAX_PRELOAD_COUNT attempts and an
     * empty success set before the listeners can fire a trigger.
     */
    fun onConfigChanged() {
        resetState()
        registerNetworkCallbackIfNeeded()
        registerActivityLifecycleCallbacksSafely()
    }

    fun triggerPreload(reason: String) {
        enqueuePreload(reason)
    }

    /**
     * Goes straight to startPreload, so it skips the foreground, network and activity checks and
     * does not filter out URLs that already succeeded; a null list becomes empty and is refused.
     */
    @Suppress("UNUSED")
    fun setPreLoadUrl(activity: FragmentActivity, urlList: List<String>?) {
        startPreload(activity, urlList.orEmpty())
    }

    fun hasSuccessfulPreload(): Boolean = isFinishPreUrlList

    /**
     * resetState cancels any pending retry and releases the current helper before the listeners
     * are removed.
     */
    fun release() {
        resetState()
        unregisterNetworkCallback()
        unregisterActivityLifecycleCallbacksIfNeeded()
    }

    private fun enqueuePreload(reason: String) {
        when (val resolution = resolvePreloadRequest(reason)) {
            is PreloadResolution.Skip -> logPreloadSkip(reason, resolution.message)
            is PreloadResolution.Ready -> {
                logPreloadStart(reason, resolution.request.urls, resolution.totalCount)
                startPreload(resolution.request.activity, resolution.request.urls)
            }
        }
    }

    /**
     * Guards are checked in order, so a finished job is reported as finished even when the list is
     * also empty; with preLoadCount at 19 one more attempt starts, and at 20 every later call is
     * refused.
     */
    private fun startPreload(activity: FragmentActivity, urlList: List<String>) {
        when {
            isFinishPreUrlList -> {
                logPreloadSkip("direct_setPreLoadUrl", "preload task already finished")
                return
            }

            isPreloading -> {
                logPreloadSkip("direct_setPreLoadUrl", "preload task is running")
                return
            }

            preLoadCount >= MAX_PRELOAD_COUNT -> {
                logPreloadSkip("direct_setPreLoadUrl", "preload attempts reached max")
                return
            }

            urlList.isEmpty() -> {
                logPreloadSkip("direct_setPreLoadUrl", "preload url list is empty")
                return
            }
        }

        isPreloading = true
        preLoadCount++
        releaseCurrentPreloadHelper()
        webPreLoadHelper = BaseWebPreLoadHelper(activity)
        webPreLoadHelper?.preLoadUrls(urlList) { result ->
            succeededPreloadUrls += result.successUrls
            isFinishPreUrlList = result.isSuccess
            // isPreloading must be cleared before handlePreloadFailure, because
            // schedulePreloadRetry returns early while it is still true.
            finishCurrentPreloadAttempt()
            if (result.isSuccess) {
                reportPreloadSuccess(result)
                finishPreloadSuccessfully()
            } else {
                reportPreloadFailure(result, reason = "attempt_failed")
                handlePreloadFailure(result)
            }
        }
    }

    /**
     * Besides choosing a resolution, this has side effects: a background app waits for the
     * foreground, and a missing network or activity schedules a retry. An empty config schedules
     * nothing. For example, config [a,b,c] with {a} succeeded gives Ready with urls [b,c] and
     * totalCount 3.
     */
    private fun resolvePreloadRequest(reason: String): PreloadResolution {
        if (isFinishPreUrlList) {
            return PreloadResolution.Skip("preload already finished")
        }
        if (isRetryScheduled) {
            return PreloadResolution.Skip("retry already scheduled")
        }
        if (!AppVisibilityManager.isAppInForeground()) {
            AppVisibilityManager.awaitForegroundThen {
                enqueuePreload(reason)
            }
            return PreloadResolution.Skip("app not foreground, wait foreground")
        }
        if (!isNetworkAvailable()) {
            schedulePreloadRetry(reason)
            return PreloadResolution.Skip("network unavailable, schedule retry")
        }

        val activity = AppVisibilityManager.getCurrentActivity() as? FragmentActivity
        if (activity == null || !ActivityUtils.isAlive(activity)) {
            schedulePreloadRetry(reason)
            return PreloadResolution.Skip("current activity unavailable")
        }

        val allUrls = JsWebConfigUtils.getAllPreLoadList()
        if (allUrls.isEmpty()) {
            return PreloadResolution.Skip("preload url list is empty")
        }

        // filterNot keeps the config order and any duplicate entries in the config.
        val pendingUrls = allUrls.filterNot { succeededPreloadUrls.contains(it) }
        if (pendingUrls.isEmpty()) {
            // Nothing is left to load, so the success cleanup runs without sending a success
            // event.
            isFinishPreUrlList = true
            finishPreloadSuccessfully()
            return PreloadResolution.Skip("all urls already preloaded")
        }

        return PreloadResolution.Ready(
            request = PreloadRequest(activity, pendingUrls),
            totalCount = allUrls.size
        )
    }

    /**
     * The flag checks keep retries from overlapping a running attempt or another pending retry.
     */
    private fun schedulePreloadRetry(reason: String) {
        if (isFinishPreUrlList || isPreloading || isRetryScheduled) {
            return
        }
        // Retries have their own counter, separate from preLoadCount, and both are capped at
        // MAX_PRELOAD_COUNT (20). Past either cap no further retry is posted and the failure is
        // reported once.
        if (preloadRetryCount >= MAX_PRELOAD_COUNT || preLoadCount >= MAX_PRELOAD_COUNT) {
            logRetryEvent(reason, RetryEvent.SKIPPED_MAX_ATTEMPTS)
            reportRetryExhaustedIfNeeded(reason)
            return
        }

        // The counter goes up when a retry is posted, not when it runs, so a retry that is later
        // cancelled still counts toward the cap.
        preloadRetryCount++
        isRetryScheduled = true
        preloadRetryRunnable?.let(mainHandler::removeCallbacks)
        // The runnable clears isRetryScheduled first; otherwise its own enqueuePreload would be
        // skipped as "retry already scheduled".
        preloadRetryRunnable = Runnable {
            isRetryScheduled = false
            if (!isFinishPreUrlList && !isPreloading) {
                logRetryEvent(reason, RetryEvent.EXECUTED)
                enqueuePreload(reason)
            }
        }.also {
            logRetryEvent(reason, RetryEvent.SCHEDULED)
            mainHandler.postDelayed(it, PRELOAD_RETRY_DELAY_MS)
        }
    }

    private fun cancelScheduledPreloadRetry() {
        preloadRetryRunnable?.let(mainHandler::removeCallbacks)
        preloadRetryRunnable = null
        isRetryScheduled = false
    }

    /**
     * Counts as available only when the active network reports the INTERNET capability; a missing
     * service, network or capabilities object, or any thrown exception, gives false.
     */
    private fun isNetworkAvailable(): Boolean {
        return runCatching {
            val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrElse { false }
    }

    private fun registerNetworkCallbackIfNeeded() {
        if (isNetworkCallbackRegistered) {
            return
        }

        val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        // The baseline is taken now so that, if the device is already online, the callback's first
        // onAvailable is not treated as a recovery.
        lastKnownNetworkAvailable = isNetworkAvailable()
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handleNetworkStateChanged()
            }

            // Capability changes are routed here too, so a network that gains INTERNET after
            // connecting still counts as a recovery.
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                handleNetworkStateChanged()
            }

            // Resetting the baseline makes the next available network count as a recovery.
            override fun onLost(network: Network) {
                lastKnownNetworkAvailable = false
            }

            override fun onUnavailable() {
                lastKnownNetworkAvailable = false
            }
        }

        // A failed registration is swallowed and leaves the flag false, so a later onConfigChanged
        // tries again.
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
            isNetworkCallbackRegistered = true
        }
    }

    private fun unregisterNetworkCallback() {
        if (!isNetworkCallbackRegistered) {
            return
        }

        val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        networkCallback?.let { callback ->
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
        networkCallback = null
        isNetworkCallbackRegistered = false
        lastKnownNetworkAvailable = false
    }

    private fun handleNetworkStateChanged() {
        val isAvailable = isNetworkAvailable()
        // false then true gives a retry; true then true, or any change to unavailable, only
        // updates the baseline.
        val shouldRetryPreload = isAvailable && !lastKnownNetworkAvailable
        lastKnownNetworkAvailable = isAvailable
        if (!shouldRetryPreload) {
            return
        }

        // Runs on the main looper. The pending retry is cancelled so the preload starts now
        // instead of after the delay, and so isRetryScheduled no longer blocks
        // resolvePreloadRequest.
        mainHandler.post {
            cancelScheduledPreloadRetry()
            enqueuePreload("network_recovered")
        }
    }

    /**
     * Unregisters before registering so repeated onConfigChanged calls never leave the same
     * callbacks registered twice.
     */
    private fun registerActivityLifecycleCallbacksSafely() {
        if (isActivityLifecycleRegistered) {
            runCatching { application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks) }
            isActivityLifecycleRegistered = false
        }
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        isActivityLifecycleRegistered = true
    }

    private fun unregisterActivityLifecycleCallbacksIfNeeded() {
        if (!isActivityLifecycleRegistered) {
            return
        }
        runCatching { application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks) }
        isActivityLifecycleRegistered = false
    }

    private fun releaseCurrentPreloadHelper() {
        webPreLoadHelper?.release()
        webPreLoadHelper = null
    }

    private fun finishCurrentPreloadAttempt() {
        isPreloading = false
        releaseCurrentPreloadHelper()
    }

    private fun handlePreloadFailure(result: PreloadResult) {
        MiniLogUtils.innerLog("preload partial failure: success=${result.successUrls.size}, fail=${result.failedUrls.size}")
        // An interrupted attempt is queued again at once and does not use up a retry; it is still
        // limited by preLoadCount in startPreload.
        if (result.interruptedByLifecycle) {
            cancelScheduledPreloadRetry()
            mainHandler.post {
                enqueuePreload("lifecycle_interrupted")
            }
            return
        }

        schedulePreloadRetry("preload_failed")
    }

    /**
     * With the lifecycle and network listeners removed, later preloads start only through
     * triggerPreload or setPreLoadUrl, and those return early once finished. The shared
     * PreloadWebView cache is then cleared and preloaded again.
     */
    private fun finishPreloadSuccessfully() {
        MiniLogUtils.innerLog("finishPreloadSuccessfully")
        preloadRetryCount = 0
        cancelScheduledPreloadRetry()
        unregisterNetworkCallback()
        unregisterActivityLifecycleCallbacksIfNeeded()
        PreloadWebView.getInstance().apply {
            clearCachedWebViewStack()
            preload(application)
        }
    }

    private fun reportPreloadSuccess(result: PreloadResult) {
        DPSDK.reportTrackEvent(
            DPSDK.TrackEvent.PRELOAD_SUCCESS,
            buildPreloadEventParams(result, "success")
        )
    }

    private fun reportPreloadFailure(result: PreloadResult, reason: String) {
        DPSDK.reportTrackEvent(
            DPSDK.TrackEvent.PRELOAD_FAIL,
            buildPreloadEventParams(result, reason)
        )
    }

    private fun reportRetryExhaustedIfNeeded(reason: String) {
        if (retryExhaustedReported) {
            return
        }
        retryExhaustedReported = true

        // The failed set is worked out again from the current config minus the URLs that
        // succeeded, not taken from any single attempt result.
        val failedUrls = JsWebConfigUtils.getAllPreLoadList()
            .filterNot { succeededPreloadUrls.contains(it) }
            .toSet()
        reportPreloadFailure(
            result = PreloadResult(
                successUrls = succeededPreloadUrls.toSet(),
                failedUrls = failedUrls
            ),
            reason = "retry_exhausted:$reason"
        )
    }

    /**
     * linkedMapOf keeps the keys in insertion order; the attempt counters are read when the event
     * is reported.
     */
    private fun buildPreloadEventParams(result: PreloadResult, reason: String): Map<String, Any> {
        return linkedMapOf(
            "reason" to reason,
            "pageName" to currentPageName(),
            "attempt" to preLoadCount,
            "retryAttempt" to preloadRetryCount,
            "successUrlCount" to result.successUrls.size,
            "failedUrlCount" to result.failedUrls.size,
            "successUrls" to result.successUrls.toList(),
            "failedUrls" to result.failedUrls.toList(),
            "interruptedByLifecycle" to result.interruptedByLifecycle
        )
    }

    private fun logPreloadStart(reason: String, pendingUrls: List<String>, totalCount: Int) {
    }

    private fun logPreloadSkip(reason: String, message: String) {
        MiniLogUtils.innerLog("[$reason][page=${currentPageName()}] skip preload: $message, ${buildStateSnapshot()}")
    }

    private fun logRetryEvent(reason: String, event: RetryEvent) {
        val message = when (event) {
            RetryEvent.SKIPPED_MAX_ATTEMPTS -> "skip retry: retry attempts reached max"
            RetryEvent.SCHEDULED -> "schedule preload retry in ${PRELOAD_RETRY_DELAY_MS}ms, retryAttempt=$preloadRetryCount"
            RetryEvent.EXECUTED -> "execute scheduled preload retry, retryAttempt=$preloadRetryCount"
        }
        // Scheduling events are not logged
        if (event == RetryEvent.SCHEDULED) {
            return
        } else {
            MiniLogUtils.innerLog("[$reason][page=${currentPageName()}] $message, ${buildStateSnapshot()}")
        }
    }

    /**
     * With the cap at 20, the attempt field reads, for example, "attempt=3/20".
     */
    private fun buildStateSnapshot(): String {
        return "state={finished=$isFinishPreUrlList, preloading=$isPreloading, retryScheduled=$isRetryScheduled, " +
            "attempt=$preLoadCount/$MAX_PRELOAD_COUNT, retryAttempt=$preloadRetryCount/$MAX_PRELOAD_COUNT, " +
            "succeeded=${succeededPreloadUrls.size}}"
    }

    /**
     * Gives "unknown" when there is no current activity.
     */
    private fun currentPageName(): String {
        return AppVisibilityManager.getCurrentActivity()?.javaClass?.simpleName ?: "unknown"
    }

    /**
     * Listener registrations and lastKnownNetworkAvailable are left as they are; callers register
     * or remove listeners themselves afterwards.
     */
    private fun resetState() {
        isFinishPreUrlList = false
        isPreloading = false
        isRetryScheduled = false
        preLoadCount = 0
        preloadRetryCount = 0
        retryExhaustedReported = false
        succeededPreloadUrls.clear()
        cancelScheduledPreloadRetry()
        releaseCurrentPreloadHelper()
    }
}
