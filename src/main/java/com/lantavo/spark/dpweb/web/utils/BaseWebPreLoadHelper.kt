/*
 * Preloads a batch of page URLs into off-screen WebViews while the main thread is idle, and
 * reports one PreloadResult per batch. preLoadUrls trims and deduplicates the URLs, then queues a
 * one-shot IdleHandler that takes a WebView per URL from PreloadWebView and loads it. Each page
 * finish or main-frame error goes through finishOne, and when every URL is counted, completeAll
 * delivers the result and calls release. completionDispatched and pendingUrlsForCallback are
 * shared by this path, by release, by activity destroy and by trim-memory handling, so the
 * callback fires at most once per batch whichever path ends it first. Subclasses receive events
 * through logEvent.
 */
package com.lantavo.spark.dpweb.web.utils

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.os.MessageQueue
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lantavo.spark.dpweb.BridgeWebView
import com.lantavo.spark.dpweb.ui.LollipopFixedWebView
import com.lantavo.spark.dpweb.ui.PreloadWebView
import com.lantavo.spark.dpweb.utils.MiniLogUtils
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

open class BaseWebPreLoadHelper(activity: FragmentActivity) : DefaultLifecycleObserver {
    /**
     * Read on every call by runOnMainThread, pageName and the idle task, so it is never cached
     * elsewhere in the helper.
     */
    var activity: FragmentActivity = activity
    /**
     * Set only by release and cleared only by preLoadUrls; the posted block in init checks it so
     * that a release arriving first stops the observer from being added.
     */
    private val isReleased = AtomicBoolean(false) //是否已释放
    /**
     * Guards dispatchComplete so onComplete runs at most once per batch; preLoadUrls resets it
     * before installing the new callback.
     */
    private val completionDispatched = AtomicBoolean(false)
    /**
     * The deduplicated URLs of the batch in flight, used by release and onTrimMemory to report
     * them all as failed; dispatchComplete empties it, which makes later reports skip.
     */
    private var pendingUrlsForCallback: Set<String> = emptySet()
    private var pendingOnComplete: ((PreloadResult) -> Unit)? = null
    /**
     * Created when the first WebView starts loading, holds only WebViews still loading, and is set
     * back to null by destroyPreloadWebViewList.
     */
    internal var webViewList: MutableList<BridgeWebView>? = null
    /**
     * Kept so destroyPreloadWebViewList can remove a task that has not run yet.
     */
    private var mIdleHandler: MessageQueue.IdleHandler? = null
    private var mComponentCallbacks2: ComponentCallbacks2? = null

    init {
        // LifecycleRegistry.addObserver must be called on the main thread, so a helper built on
        // another thread defers the registration.
        runOnMainThread {
            if (!isReleased.get()) {
                this.activity.lifecycle.addObserver(this)
            }
        }
        //内存紧张时销毁预加载的webView
        mComponentCallbacks2 = object : ComponentCallbacks2 {
            override fun onConfigurationChanged(newConfig: Configuration) {}
            override fun onLowMemory() {}
            override fun onTrimMemory(level: Int) {
                // Moderate or worse memory pressure destroys the preloaded WebViews and drops the
                // idle task, and a pending batch is reported with all its URLs failed. The helper
                // itself is not released.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                    logEvent(
                        Event.OUT_OF_MEMORY,
                        bundleOf(Param.LEVEL to level)
                    )
                    destroyPreloadWebViewList()
                    if (pendingUrlsForCallback.isNotEmpty()) {
                        dispatchComplete(PreloadResult(successUrls = emptySet(), failedUrls = pendingUrlsForCallback))
                    }
                }
            }
        }
        // Registered once here and never again; release unregisters it.
        activity.registerComponentCallbacks(mComponentCallbacks2)
    }

    /**
     * 释放禁用的webView以及注册的组件和监听器
     * */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // Passing true marks any still-pending result as interruptedByLifecycle.
        release(true)
    }

    /**
     * 预加载h5页面。
     * */
    fun preLoadUrls(urlList: List<String>, onComplete: (PreloadResult) -> Unit) {
        // Each call gets one fresh completion; a batch still pending from an earlier call is
        // cancelled, its WebViews destroyed, and its callback replaced and never invoked. A helper
        // released by an earlier batch watches the activity again, so destroy releases this one.
        destroyPreloadWebViewList()
        if (isReleased.compareAndSet(true, false)) runOnMainThread { activity.lifecycle.addObserver(this) }
        // Reset before the new callback is stored, so a batch finishing later calls only this one.
        completionDispatched.set(false)
        pendingOnComplete = onComplete
        // Example: [" a ", "a", "", "b"] becomes ["a", "b"], so totalCount is 2 and each URL is
        // counted once.
        val list = urlList.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
        pendingUrlsForCallback = list.toSet()

        // An empty or all-blank list completes at once with two empty sets, and no idle task or
        // WebView is created.
        if (list.isEmpty()) {
            dispatchComplete(PreloadResult(successUrls = emptySet(), failedUrls = emptySet()))
            return
        }

        // Returning false from the handler makes the queue drop it after a single run.
        mIdleHandler = MessageQueue.IdleHandler {
            runCatching {
                val currentActivity = activity
                // The activity may have gone while the task waited for idle time; every URL is
                // then reported failed with interruptedByLifecycle set.
                if (currentActivity.isFinishing || currentActivity.isDestroyed) {
                    MiniLogUtils.innerLog("[page=${pageName()}] activity destroyed")
                    dispatchComplete(
                        PreloadResult(
                            successUrls = emptySet(),
                            failedUrls = list.toSet(),
                            interruptedByLifecycle = true
                        )
                    )
                    return@IdleHandler false
                }
                val totalCount = list.size
                // These counters and sets are local to this run and shared by the callbacks of
                // every WebView in the batch.
                val finishedCount = AtomicInteger(0)
                val completed = AtomicBoolean(false)
                val successUrls = LinkedHashSet<String>()
                val failedUrls = LinkedHashSet<String>()

                list.forEach { targetUrl ->
                    var webview: LollipopFixedWebView? =
                        PreloadWebView.getInstance().getWebView(currentActivity)
                    // Per URL, only the first of onPageFinished or a main-frame onReceivedError
                    // counts, so a redirect that fires onPageFinished twice, or an error after
                    // finish, cannot advance finishedCount again.
                    val itemCompleted = AtomicBoolean(false)
                    webview!!.apply {
                        this.settings.apply {
                            domStorageEnabled = true
                            //禁用数据库
                            databaseEnabled = false
                            //使用默认缓存模式
                            cacheMode = WebSettings.LOAD_DEFAULT
                        }
                        webViewClient = object : WebViewClient() {
                            override fun onPageStarted(
                                view: WebView,
                                url: String?,
                                favicon: Bitmap?
                            ) {
                                super.onPageStarted(view, url, favicon)
                                // Only a non-empty URL is logged as a start.
                                if (url.isNullOrEmpty()) return
                                logEvent(Event.PRELOAD_URL_START, bundleOf(Param.URL to url))
                            }

                            override fun onPageFinished(view: WebView, url: String?) {
                                if (url.isNullOrEmpty()) return
                                if (!itemCompleted.compareAndSet(false, true)) return
                                logEvent(Event.PRELOAD_URL_END, bundleOf(Param.URL to url))
                                // The helper invokes this callback at once, so the WebView is
                                // destroyed and the URL counted inside onPageFinished.
                                reportPreloadJsResourceTimings(webview, targetUrl) {
                                    destroyPreloadWebView(webview)
                                    // Removing it from the list keeps destroyPreloadWebViewList
                                    // from destroying the same WebView again.
                                    webview?.let { webViewList?.remove(it) }
                                    webview = null
                                    finishOne(
                                        successUrls = successUrls,
                                        failedUrls = failedUrls,
                                        finishedCount = finishedCount,
                                        totalCount = totalCount,
                                        completed = completed,
                                        targetUrl = targetUrl,
                                        success = true
                                    )
                                }
                            }

                            override fun onReceivedError(
                                view: WebView,
                                request: WebResourceRequest?,
                                error: WebResourceError?
                            ) {
                                // Subresource errors are ignored; a null request is treated as a
                                // main-frame failure.
                                if (request != null && !request.isForMainFrame) return
                                if (!itemCompleted.compareAndSet(false, true)) return
                                // The logged URL may be a redirect target, but the result always
                                // records targetUrl.
                                val failedUrl = request?.url?.toString() ?: targetUrl
                                logEvent(
                                    Event.PRELOAD_URL_FAIL,
                                    bundleOf(
                                        Param.URL to failedUrl,
                                        Param.ERROR_NOTE to error?.description
                                    )
                                )
                                destroyPreloadWebView(webview)
                                webview?.let { webViewList?.remove(it) }
                                webview = null
                                finishOne(
                                    successUrls = successUrls,
                                    failedUrls = failedUrls,
                                    finishedCount = finishedCount,
                                    totalCount = totalCount,
                                    completed = completed,
                                    targetUrl = targetUrl,
                                    success = false
                                )
                            }
                        }

                        // The WebView joins webViewList only after loadUrl, so the trim-memory and
                        // release paths can destroy it.
                        loadUrl(targetUrl)
                        if (webViewList == null) webViewList = arrayListOf()
                        webViewList?.add(this)
                    }
                }
            }.onFailure {
                logEvent(
                    Event.PRELOAD_URL_FAIL,
                    bundleOf(Param.URL to "", Param.ERROR_NOTE to it.message)
                )
                release()
                dispatchComplete(
                    PreloadResult(
                        successUrls = emptySet(),
                        failedUrls = list.toSet()
                    )
                )
            }
            // One-shot: the task is not repeated on later idle periods.
            false
        }

        mIdleHandler?.let { handler ->
            MiniLogUtils.innerLog("[page=${pageName()}] add preload task")
            // Looper.myQueue must be the main queue here, so the handler is added from the main
            // thread.
            runOnMainThread {
                Looper.myQueue().addIdleHandler(handler)
            }
        }
    }

    /**
     * Dispatches before release, so release finds pendingUrlsForCallback empty and does not
     * overwrite the real result with an all-failed one; release then drops observers and any
     * leftover WebViews.
     */
    private fun completeAll(
        completed: AtomicBoolean,
        failedUrls: LinkedHashSet<String>,
        successUrls: LinkedHashSet<String>
    ) {
        if (completed.compareAndSet(false, true)) {
            dispatchComplete(
                PreloadResult(
                    successUrls = successUrls.toSet(),
                    failedUrls = failedUrls.toSet()
                )
            )
            release()
        }
    }

    /**
     * Example: for 3 URLs finishing as success, fail, success, finishedCount goes 1, 2, 3, and the
     * third call passes successUrls {first, third} and failedUrls {second} to completeAll; the
     * completed flag blocks a second delivery.
     */
    private fun finishOne(
        successUrls: LinkedHashSet<String>,
        failedUrls: LinkedHashSet<String>,
        finishedCount: AtomicInteger,
        totalCount: Int,
        completed: AtomicBoolean,
        targetUrl: String,
        success: Boolean
    ) {
        if (success) {
            successUrls.add(targetUrl)
        } else {
            failedUrls.add(targetUrl)
        }
        val current = finishedCount.incrementAndGet()
        if (current >= totalCount) {
            completeAll(
                completed = completed,
                failedUrls = failedUrls,
                successUrls = successUrls
            )
        }
    }

    fun release(releasedByLifecycle: Boolean = false) {
        // Runs once per batch. Only a later preLoadUrls resets isReleased.
        if (!isReleased.compareAndSet(false, true)) return
        // If a result is still pending, every URL in the batch is reported as failed, even ones
        // already loaded. interruptedByLifecycle is true only when called from onDestroy.
        if (pendingUrlsForCallback.isNotEmpty()) {
            dispatchComplete(
                PreloadResult(
                    successUrls = emptySet(),
                    failedUrls = pendingUrlsForCallback,
                    interruptedByLifecycle = releasedByLifecycle
                )
            )
        }
        // All unregistering and destruction runs on the main thread, and failures of each removal
        // are ignored.
        runOnMainThread {
            runCatching { activity.lifecycle.removeObserver(this@BaseWebPreLoadHelper) }
            runCatching { activity.unregisterComponentCallbacks(mComponentCallbacks2) }
            // Component callbacks are registered only in init, so after this they stay
            // unregistered for the rest of the helper's life, even if preLoadUrls runs again.
            mComponentCallbacks2 = null
            destroyPreloadWebViewList()
        }
    }

    /**
     * The callback is cleared after it runs, and the pending URL set is emptied, so release and
     * onTrimMemory stop reporting this batch.
     */
    private fun dispatchComplete(result: PreloadResult) {
        if (completionDispatched.compareAndSet(false, true)) {
            pendingOnComplete?.invoke(result)
            pendingOnComplete = null
            pendingUrlsForCallback = emptySet()
        }
    }

    /**
     * 移除预加载任务并销毁所有预加载的webView。
     * */
    protected fun destroyPreloadWebViewList() {
        // Every step is wrapped so a failing destroy cannot throw out of lifecycle or memory
        // callbacks.
        runCatching {
            mIdleHandler?.run {
                runOnMainThread {
                    // removeIdleHandler must act on the main queue, where the handler was added.
                    Looper.myQueue().removeIdleHandler(this)
                    MiniLogUtils.innerLog("[page=${pageName()}] remove preload task")
                }
            }
            // Cleared at once even when the removal above is posted, so a following preLoadUrls
            // can store its own handler.
            mIdleHandler = null
            // The iterator removes each entry after destroying it, leaving the list empty before
            // it is dropped.
            webViewList?.iterator()?.let { iterator ->
                while (iterator.hasNext()) {
                    val next = iterator.next()
                    next?.run { destroyPreloadWebView(this) }
                    iterator.remove()
                }
            }
            webViewList = null
        }
    }

    /**
     * Does nothing here; subclasses override it to receive Event names with Param-keyed bundles.
     */
    protected open fun logEvent(eventName: String, bundle: Bundle) {

    }

    /**
     * Stops the load and swaps to a blank page before destroy, so the page stops running scripts;
     * exceptions from a WebView already destroyed are swallowed.
     */
    protected fun destroyPreloadWebView(preloadWebView: BridgeWebView?) {
        runCatching {
            preloadWebView?.run {
                stopLoading()               //停止加载
                loadUrl("about:blank")      //加载空白页
                clearHistory()              //清理历史记录
                clearFormData()             //清除表单数据
                webChromeClient = null      //置空WebChromeClient
                destroy()                   //销毁webView
            }
        }
    }

    /**
     * Event names passed to logEvent.
     */
    object Event {
        const val OUT_OF_MEMORY = "out_of_memory"
        const val PRELOAD_URL_START = "preload_url_start"
        const val PRELOAD_URL_END = "preload_url_end"
        const val PRELOAD_URL_FAIL = "preload_url_fail"
    }

    /**
     * Bundle keys used with those events.
     */
    object Param {
        const val LEVEL = "level"
        const val URL = "url"
        const val ERROR_NOTE = "error_note"
    }

    /**
     * Runs the block inline on the main thread; from any other thread it is posted through the
     * activity and runs later.
     */
    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            activity.runOnUiThread(block)
        }
    }

    /**
     * Used as the page tag in log lines.
     */
    protected fun pageName(): String {
        return activity.javaClass.simpleName
    }

    /**
     * Has an empty body, so the resource-timing lines built for it are discarded.
     */
    private fun logPreloadPerformanceDebug(message: String) {
    }

    /**
     * Calls onComplete right away and ignores the other arguments; the retry path passes a higher
     * attempt and the shared reportedKeys when it calls back in.
     */
    private fun reportPreloadJsResourceTimings(
        webView: BridgeWebView?,
        targetUrl: String,
        attempt: Int = 0,
        reportedKeys: MutableSet<String> = mutableSetOf(),
        onComplete: () -> Unit
    ) {
        onComplete()
    }

    /**
     * Parses a resource-timing result from JavaScript. Empty input, the literal null and an empty
     * quoted string all count as no result and schedule a retry.
     */
    private fun reportPreloadJsResourceTimingsResult(
        webView: BridgeWebView?,
        targetUrl: String,
        attempt: Int,
        reportedKeys: MutableSet<String>,
        onComplete: () -> Unit,
        raw: String?
    ) {
        val rawResult = raw?.trim()?.takeIf { it.isNotEmpty() && it != "null" && it != "\"\"" }
        if (rawResult == null) {
            schedulePreloadJsResourceRetry(
                webView = webView,
                targetUrl = targetUrl,
                attempt = attempt,
                reportedKeys = reportedKeys,
                reason = "empty_js_result",
                onComplete = onComplete
            )
            return
        }

        // A result that is itself a JSON string arrives quoted: "{\"a\":1}" becomes {"a":1}. A
        // lone quote character starts and ends with a quote but has length 1, so it is kept
        // unchanged.
        val normalizedResult = if (rawResult.startsWith("\"") && rawResult.endsWith("\"") && rawResult.length >= 2) {
            rawResult.substring(1, rawResult.length - 1).replace("\\\"", "\"")
        } else {
            rawResult
        }

        if (normalizedResult.isBlank()) {
            schedulePreloadJsResourceRetry(
                webView = webView,
                targetUrl = targetUrl,
                attempt = attempt,
                reportedKeys = reportedKeys,
                reason = "blank_js_result",
                onComplete = onComplete
            )
            return
        }

        runCatching {
            val json = JSONObject(normalizedResult)
            // Missing fields fall back to supported=true and counts of -1, so a missing
            // scriptCount counts as non-zero below.
            val supported = json.optBoolean("supported", true)
            val reason = json.optString("reason")
            val resourceCount = json.optInt("resourceCount", -1)
            val scriptCount = json.optInt("scriptCount", -1)
            val entries = json.optJSONArray("entries") ?: JSONArray()
            var newScriptCount = 0
            var networkCount = 0
            var cacheCount = 0
            var unknownCount = 0

            for (index in 0 until entries.length()) {
                val item = entries.optJSONObject(index) ?: continue
                val url = item.optString("name")
                val startTime = item.optDouble("startTime", -1.0)
                val duration = item.optDouble("duration", -1.0)
                val responseEnd = item.optDouble("responseEnd", -1.0)
                val initiatorType = item.optString("initiatorType")
                val transferSize = item.optLong("transferSize", -1L)
                val encodedBodySize = item.optLong("encodedBodySize", -1L)
                val decodedBodySize = item.optLong("decodedBodySize", -1L)
                val nextHopProtocol = item.optString("nextHopProtocol")
                val source = classifyJsResourceSource(
                    transferSize = transferSize,
                    encodedBodySize = encodedBodySize,
                    decodedBodySize = decodedBodySize
                )
                // Every entry is counted by source, whether or not it was reported on an earlier
                // attempt.
                when (source) {
                    "network" -> networkCount += 1
                    "cache" -> cacheCount += 1
                    else -> unknownCount += 1
                }
                // reportedKeys survives across retries, so an entry already logged on an earlier
                // attempt is not logged again and does not add to newScriptCount.
                val resourceKey = "$url|$startTime|$responseEnd"
                if (reportedKeys.add(resourceKey)) {
                    newScriptCount += 1
                    logPreloadPerformanceDebug(
                        "[page=${pageName()}] PRELOAD_JS_RESOURCE: " +
                            "targetUrl=$targetUrl, url=$url, source=$source, initiator=$initiatorType, start=${startTime}ms, " +
                            "duration=${duration}ms, responseEnd=${responseEnd}ms, " +
                            "transferSize=$transferSize, encodedBodySize=$encodedBodySize, decodedBodySize=$decodedBodySize, " +
                            "protocol=$nextHopProtocol"
                    )
                }
            }

            logPreloadPerformanceDebug(
                "[page=${pageName()}] PRELOAD_JS_RESOURCE summary: " +
                    "targetUrl=$targetUrl, resourceCount=$resourceCount, scriptCount=$scriptCount, newScriptCount=$newScriptCount, " +
                    "networkCount=$networkCount, cacheCount=$cacheCount, unknownCount=$unknownCount"
            )

            // Read as (supported && scriptCount != 0) || attempt >= 3: attempt 3 always completes,
            // while earlier attempts with zero scripts or unsupported timing retry.
            if (supported && scriptCount != 0 || attempt >= 3) {
                onComplete()
            } else {
                schedulePreloadJsResourceRetry(
                    webView = webView,
                    targetUrl = targetUrl,
                    attempt = attempt,
                    reportedKeys = reportedKeys,
                    reason = if (!supported) "unsupported:$reason" else "resourceCount=$resourceCount,scriptCount=$scriptCount,newScriptCount=$newScriptCount",
                    onComplete = onComplete
                )
            }
        }.onFailure {
            // A parse failure retries until attempt 3, then completes so the URL is still counted.
            if (attempt < 3) {
                schedulePreloadJsResourceRetry(
                    webView = webView,
                    targetUrl = targetUrl,
                    attempt = attempt,
                    reportedKeys = reportedKeys,
                    reason = "parse_failed:${it.message}",
                    onComplete = onComplete
                )
            } else {
                onComplete()
            }
        }
    }

    /**
     * With no WebView to post on, onComplete runs at once instead of retrying.
     */
    private fun schedulePreloadJsResourceRetry(
        webView: BridgeWebView?,
        targetUrl: String,
        attempt: Int,
        reportedKeys: MutableSet<String>,
        reason: String,
        onComplete: () -> Unit
    ) {
        if (webView == null) {
            onComplete()
            return
        }
        // Linear backoff: attempts 0, 1 and 2 wait 200, 400 and 600 ms before the next try.
        val delay = 200L * (attempt + 1)
        // Posted on the WebView's own handler, so the retry is queued on the WebView's handler
        // rather than on a separate thread or timer.
        webView.postDelayed({
            reportPreloadJsResourceTimings(
                webView = webView,
                targetUrl = targetUrl,
                attempt = attempt + 1,
                reportedKeys = reportedKeys,
                onComplete = onComplete
            )
        }, delay)
    }

    /**
     * Example: transferSize 0 with encodedBodySize 1200 gives cache; transferSize 500 gives
     * network; transferSize -1 (missing) gives unknown whatever the body sizes.
     */
    private fun classifyJsResourceSource(
        transferSize: Long,
        encodedBodySize: Long,
        decodedBodySize: Long
    ): String {
        return when {
            transferSize > 0L -> "network"
            transferSize == 0L && (encodedBodySize > 0L || decodedBodySize > 0L) -> "cache"
            else -> "unknown"
        }
    }
}
