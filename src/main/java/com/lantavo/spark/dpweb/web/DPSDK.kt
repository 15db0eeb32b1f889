/*
 * Holds the process-wide state of the mini-app container in one Kotlin object: auth code and
 * channel, the SDK config, error and tracking listeners, cached DPApp instances and a preload
 * coordinator. init must run first, because getContext and the preload coordinator both depend on
 * the stored Application. setDPSdkConfig registers a foreground listener that calls updateConfig.
 * updateConfig fetches the remote config with OkHttp, merges concurrent callers into one request
 * guarded by configRequestLock, stores the result, starts template downloads and posts every
 * waiting callback to the main thread. openWebview adds allowed default query parameters from the
 * stored config before starting the web activity, and logout cancels the request and clears the
 * cached state.
 */
package com.lantavo.spark.dpweb.web

import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.lantavo.spark.dpweb.entity.JsException
import com.lantavo.spark.dpweb.entity.JsWebConfigResultDetailEntity
import com.lantavo.spark.dpweb.entity.JsWebConfigResultEntity
import com.lantavo.spark.dpweb.ui.JsWebViewActivity
import com.lantavo.spark.dpweb.ui.PreloadWebView
import com.lantavo.spark.dpweb.utils.JsActivityStackManager
import com.lantavo.spark.dpweb.utils.JsMmkvUtils
import com.lantavo.spark.dpweb.utils.JsWebConfigUtils
import com.lantavo.spark.dpweb.utils.JsonUtil
import com.lantavo.spark.dpweb.utils.MiniLogUtils.innerLog
import com.lantavo.spark.dpweb.utils.MiniLogUtils.outerLog
import com.lantavo.spark.dpweb.web.dpapp.DPApp
import com.lantavo.spark.dpweb.web.dpapp.DPAppConfig
import com.lantavo.spark.dpweb.web.utils.AppVisibilityManager
import com.lantavo.spark.dpweb.web.utils.EndpointSecrets
import com.lantavo.spark.dpweb.web.utils.PathSecrets
import com.lantavo.spark.dpweb.web.utils.SdkPreloadCoordinator
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 轻量级分发小程序容器
 */
object DPSDK {
    /**
     * 错误回调监听器
     */
    interface GlobalErrorListener {
        /**
         * Called by reportGlobalError and by the config-failure path of setDPSdkConfig. It runs on
         * whatever thread reports the error, which for template downloads is an OkHttp callback
         * thread, not the main thread.
         */
        fun onError(jsException: JsException)
    }

    fun interface TrackEventListener {
        /**
         * Receives the params from reportTrackEvent after entries with null values have been
         * removed, so every value here is non-null.
         */
        fun onTrack(eventName: String, params: Map<String, Any>)
    }

    object TrackEvent {
        const val PRELOAD_SUCCESS = "dp_sdk_preload_success"
        const val PRELOAD_FAIL = "dp_sdk_preload_fail"
        const val OPEN_MINI_APP = "dp_sdk_open_mini_app"
    }

    /**
     * Volatile so a value written on one thread is seen by readers on other threads. Only presence
     * is logged, never the value.
     */
    @Volatile
    private var authCode: String? = null

    @Volatile
    private var channel: String? = null

    /**
     * One client shared by the config fetch and the template downloads, so the 30-second connect,
     * read and write limits apply to both.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Guards currentCall, currentConfigRequestId, isConfigRequestInFlight and both pending
     * callback lists. Every read or write of those fields in this object happens inside
     * synchronized on this lock.
     */
    private val configRequestLock = Any()
    /**
     * Only feeds nextConfigRequestId, so ids grow by one per started request and are unique for
     * the life of the process.
     */
    private val configRequestIdGenerator = AtomicLong(0L)
    /**
     * Callbacks from every updateConfig caller that joined the current request. They are drained
     * together by consumeConfigRequestCallbacks, so each caller is notified at most once.
     */
    private val pendingConfigSuccessCallbacks = mutableListOf<() -> Unit>()
    private val pendingConfigErrorCallbacks = mutableListOf<(String, String?) -> Unit>()
    /**
     * Config callbacks are posted through this handler, so onSuccess and onError always run on the
     * main thread even though OkHttp reports results on its own threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The call whose result may still deliver callbacks. A finished, cancelled or replaced call no
     * longer matches it, and its late result is ignored.
     */
    private var currentCall: Call? = null
    private var currentConfigRequestId: String? = null
    /**
     * True from the first registerConfigRequestCallbacks until the callbacks are consumed or
     * logout resets it. While it is true, new callers only queue their callbacks.
     */
    private var isConfigRequestInFlight = false
    /**
     * Kept so setDPSdkConfig and logout can remove the listener they added earlier, instead of
     * stacking a new one on each call.
     */
    private var configForegroundListener: AppVisibilityManager.OnAppVisibilityChangedListener? = null
    /**
     * Created by init, released and set to null by logout, and recreated on demand by
     * getPreloadCoordinator.
     */
    private var preloadCoordinator: SdkPreloadCoordinator? = null

    /**
     * lateinit: reading it before init throws, which is why isInitialized checks
     * this::context.isInitialized.
     */
    private lateinit var context: Application
    /**
     * Logging and debug are off until setDPSdkConfig replaces this default. The setter is private,
     * so only that method changes it.
     */
    var dpSdkConfig: DPSDKConfig =
        DPSDKConfig.Builder().setIsLog(false).setDebug(false).build()
        private set
    /**
     * Created lazily by getDPApp or copyDPApp and set back to null by logout, so apps cached
     * before logout are not returned afterwards.
     */
    private var dpApps: HashMap<String, DPApp>? = null

    internal var mGlobalErrorListener: GlobalErrorListener? = null
    private var mTrackEventListener: TrackEventListener? = null

    // ==================== 配置拉取 ====================

    internal var mInitConfigListener: InitConfigListener? = null

    /**
     * 设置标题字体样式（全局生效）
     * @param typeface 字体
     * @param fontSizeSp 字号，单位 sp；为 null 时仅应用字体，不改字号
     */
    fun setTitleStyle(typeface: Typeface, fontSizeSp: Float? = null): DPSDK {
        // Stored in this object and read back by getTitleTypeface. Passing no size resets any size
        // set earlier to null.
        mTitleTypeface = typeface
        mTitleTextSizeSp = fontSizeSp
        return this
    }

    fun getTitleTypeface(): Typeface? = mTitleTypeface

    fun getTitleTextSizeSp(): Float? = mTitleTextSizeSp

    fun setAuthCode(authCode: String?): DPSDK {
        this.authCode = authCode
        innerLog("setAuthCode: ${if (this.authCode.isNullOrEmpty()) "<empty>" else "<set>"}")
        return this
    }

    fun getAuthCode(): String? = authCode

    fun setChannel(channel: String?): DPSDK {
        this.channel = channel
        innerLog("setChannel: ${this.channel}")
        return this
    }

    fun getChannel(): String? = channel

    /**
     * Stores the Application before initializing the helpers. Anything that reaches
     * getPreloadCoordinator or getContext before this runs, such as setDPSdkConfig, fails on the
     * uninitialized lateinit field.
     */
    fun init(context: Application): DPSDK {
        this.context = context
        AppVisibilityManager.init(context)
        JsMmkvUtils.init(context)
        PreloadWebView.getInstance().initialize(context)
        JsActivityStackManager.init(context)
        preloadCoordinator = SdkPreloadCoordinator(context)
        return this
    }

    /**
     * 获取 Application Context
     */
    fun getContext(): Application {
        return context
    }

    fun isInitialized(): Boolean {
        return this::context.isInitialized
    }

    /**
     * Recreates the coordinator after logout has released it. This needs init to have stored the
     * context, because getContext reads the lateinit field.
     */
    private fun getPreloadCoordinator(): SdkPreloadCoordinator {
        if (preloadCoordinator == null) {
            preloadCoordinator = SdkPreloadCoordinator(getContext())
        }
        return requireNotNull(preloadCoordinator)
    }

    /**
     * Returns null when the config has an empty clientId or when EndpointSecrets has no base URL
     * for the configured env. updateConfig turns that null into ENDPOINT_URL_NOT_SET without
     * touching the request state.
     */
    private fun getRequestUrl(): String? {
        val clientId = getDPSdkConfig().clientId
        if (clientId.isEmpty()) return null

        val env = getDPSdkConfig().env
        val baseUrl = EndpointSecrets.baseUrl(env) ?: return null
        return PathSecrets.buildConfigUrl(baseUrl, clientId)
    }

    /**
     * 更新配置（自动处理生命周期）
     * 使用 OkHttp 异步请求，内部自动管理
     * @param onSuccess 请求成功回调（在主线程执行）
     * @param onError 请求失败回调（在主线程执行）
     */
    fun updateConfig(
        onSuccess: (() -> Unit)? = null,
        onError: ((code: String, msg: String?) -> Unit)? = null
    ) {
        try {
            val requestUrl = getRequestUrl()
            // This check runs before the callbacks are registered, so a missing URL only reaches
            // this caller's onError. It is invoked directly on the calling thread, not posted to
            // the main thread.
            if (requestUrl.isNullOrEmpty()) {
                onError?.invoke("ENDPOINT_URL_NOT_SET", "requestUrl is null")
                return
            }

            // A request is already running; the callbacks are served when it finishes
            if (!registerConfigRequestCallbacks(onSuccess, onError)) {
                return
            }

            val request = Request.Builder().url(requestUrl).build()
            val requestId = nextConfigRequestId()
            val call = okHttpClient.newCall(request)
            // The call and its id are published under the lock before enqueue. The finish helpers
            // can only match this call once currentCall holds it.
            synchronized(configRequestLock) {
                currentCall = call
                currentConfigRequestId = requestId
            }
            outerLog("Config update started: requestId=$requestId")

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    val requestId = currentRequestId(call)
                    outerLog("Config update failed: requestId=$requestId, msg=${e.message}")
                    // Checked before the timeout case, so a cancelled call is reported as
                    // NETWORK_ERROR even if the exception is a timeout. After logout the call no
                    // longer matches currentCall, so this report posts nothing.
                    if (call.isCanceled()) {
                        finishConfigRequestWithError(call, "NETWORK_ERROR", "request canceled")
                    } else if (e is SocketTimeoutException) {
                        finishConfigRequestWithError(call, "REQUEST_TIMEOUT", e.message)
                    } else {
                        finishConfigRequestWithError(call, "NETWORK_ERROR", e.message)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val requestId = currentRequestId(call)
                    try {
                        // use closes the response on every return path inside the block. The body
                        // string can be read only once, which is why it is read into responseData
                        // and then parsed.
                        response.use {
                            if (!response.isSuccessful) {
                                finishConfigRequestWithError(call, "SERVER_ERROR", "HTTP error: ${response.code}")
                                outerLog(
                                    "Config update failed: requestId=$requestId, httpSuccess=${response.isSuccessful}, code=${response.code}"
                                )
                                return
                            }

                            // From here the success path rejects, in order: an empty body
                            // (SERVER_ERROR), a body JsonUtil cannot parse
                            // (RESPONSE_PARSE_FAILED), a state other than "1" (SERVER_ERROR) and
                            // an empty result (SERVER_ERROR).
                            val responseData = response.body?.string()
                            outerLog("Config update succeeded: requestId=$requestId")

                            if (responseData.isNullOrEmpty()) {
                                finishConfigRequestWithError(call, "SERVER_ERROR", "Empty response body")
                                return
                            }

                            val entity =
                                JsonUtil.parseObject(responseData, JsWebConfigResultEntity::class.java)
                            if (entity == null) {
                                finishConfigRequestWithError(call, "RESPONSE_PARSE_FAILED", "Invalid response format")
                                return
                            }

                            if (entity.state != "1") {
                                finishConfigRequestWithError(call, "SERVER_ERROR", "Server error state: ${entity.state}")
                                return
                            }

                            val data = entity.result
                            if (data.isNullOrEmpty()) {
                                finishConfigRequestWithError(call, "SERVER_ERROR", "Server error result: ${entity.result}")
                                return
                            }

                            // The raw result is saved before getAllConfig is called, and the loop
                            // below records each app's version and starts its prefetch downloads.
                            // Success is reported at finishConfigRequestSuccessfully after
                            // getAllConfig returns. The downloads are enqueued and may finish
                            // later.
                            JsMmkvUtils.saveConfig(data)
                            JsWebConfigUtils.getAllConfig({ configMap ->
                                for (mutableEntry in configMap) {
                                    val appId = mutableEntry.key
                                    val config = mutableEntry.value
                                    // A null version is stored as an empty string, and the same
                                    // empty string goes to downLoadHtml for each of that app's
                                    // prefetch URLs.
                                    val version = config.version ?: ""
                                    JsMmkvUtils.saveConfigVersion(appId, version)
                                    for (url in config.prefetchUrls ?: emptyList()) {
                                        downLoadHtml(appId, url, config.version ?: "")
                                    }
                                }
                            })

                            finishConfigRequestSuccessfully(call)
                        }
                    } catch (e: Exception) {
                        finishConfigRequestWithError(call, "RESPONSE_PARSE_FAILED", "Processing error: ${e.message ?: "unknown"}")
                        outerLog("Config update exception: ${e.message}")
                    }
                }
            })

        } catch (e: Exception) {
            outerLog("Config update exception: ${e.message}")
            finishConfigRequestWithError(null, "NETWORK_ERROR", e.message)
        }
    }

    /**
     * Callbacks are queued even when false is returned, so a caller that joins a running request
     * is still notified when that request ends.
     */
    private fun registerConfigRequestCallbacks(
        onSuccess: (() -> Unit)?,
        onError: ((String, String?) -> Unit)?
    ): Boolean {
        synchronized(configRequestLock) {
            onSuccess?.let { pendingConfigSuccessCallbacks.add(it) }
            onError?.let { pendingConfigErrorCallbacks.add(it) }
            if (isConfigRequestInFlight) {
                return false
            }
            isConfigRequestInFlight = true
            return true
        }
    }

    /**
     * consumeConfigRequestCallbacks returns null when the call is not the current one, and then
     * nothing is posted. This keeps stale or repeated results from reaching callers.
     */
    private fun finishConfigRequestSuccessfully(call: Call?) {
        val callbacks = consumeConfigRequestCallbacks(call) ?: return
        callbacks.first.forEach { callback ->
            mainHandler.post { callback.invoke() }
        }
    }

    /**
     * Only the error list is posted. The success callbacks taken in the same step are dropped, so
     * a caller gets exactly one of its two callbacks.
     */
    private fun finishConfigRequestWithError(call: Call?, code: String, msg: String?) {
        val callbacks = consumeConfigRequestCallbacks(call) ?: return
        callbacks.second.forEach { callback ->
            mainHandler.post { callback.invoke(code, msg) }
        }
    }

    /**
     * The lists are copied and cleared under the lock, and the in-flight flag is reset in the same
     * step. A new updateConfig can start right away, and its callbacks go into empty lists.
     */
    private fun consumeConfigRequestCallbacks(call: Call?): Triple<List<() -> Unit>, List<(String, String?) -> Unit>, String>? {
        synchronized(configRequestLock) {
            // A result from a call other than the current one is ignored. Example: after logout
            // clears currentCall, the cancelled call's onFailure reaches this check and returns
            // null.
            if (call != null && currentCall !== call) {
                return null
            }
            // A null call stands for a failure that happened before or without a tracked call. It
            // may only finish the request when no call is registered.
            if (call == null && currentCall != null) {
                return null
            }
            val requestId = currentConfigRequestId ?: "unknown"
            currentCall = null
            currentConfigRequestId = null
            isConfigRequestInFlight = false
            val successCallbacks = pendingConfigSuccessCallbacks.toList()
            val errorCallbacks = pendingConfigErrorCallbacks.toList()
            pendingConfigSuccessCallbacks.clear()
            pendingConfigErrorCallbacks.clear()
            return Triple(successCallbacks, errorCallbacks, requestId)
        }
    }

    /**
     * Produces "cfg-1", "cfg-2" and so on. Ids are used only in log lines.
     */
    private fun nextConfigRequestId(): String {
        return "cfg-${configRequestIdGenerator.incrementAndGet()}"
    }

    /**
     * Returns "unknown" when the call is no longer current, for example after logout or after its
     * result has already been consumed.
     */
    private fun currentRequestId(call: Call?): String {
        synchronized(configRequestLock) {
            if (call == null || currentCall !== call) {
                return "unknown"
            }
            return currentConfigRequestId ?: "unknown"
        }
    }

    /**
     * 设置全局错误监听
     */
    fun setGlobalErrorListener(listener: GlobalErrorListener) {
        this.mGlobalErrorListener = listener
    }

    /**
     * 设置配置拉取监听
     */
    fun setInitConfigListener(listener: InitConfigListener): DPSDK {
        mInitConfigListener = listener
        return this
    }

    fun setTrackEventListener(listener: TrackEventListener): DPSDK {
        mTrackEventListener = listener
        return this
    }

    fun getGlobalErrorListener(): GlobalErrorListener? = mGlobalErrorListener

    fun getTrackEventListener(): TrackEventListener? = mTrackEventListener

    fun reportGlobalError(code: String, msg: String) {
        mGlobalErrorListener?.onError(JsException(code, msg))
    }

    /**
     * Entries with null values are left out, and LinkedHashMap keeps the remaining entries in
     * their original order. Example: a=1, b=null, c=x becomes a=1, c=x.
     */
    fun reportTrackEvent(eventName: String, params: Map<String, Any?> = emptyMap()) {
        val safeParams = LinkedHashMap<String, Any>()
        params.forEach { (key, value) ->
            if (value != null) {
                safeParams[key] = value
            }
        }
        mTrackEventListener?.onTrack(eventName, safeParams)
    }

    /**
     * 配置SDK，同时处理自动更新逻辑
     */
    fun setDPSdkConfig(dpSdkConfig: DPSDKConfig): DPSDK {
        // The coordinator is notified before the new config is stored. It needs init to have run,
        // because getPreloadCoordinator reads the context.
        getPreloadCoordinator().onConfigChanged()
        this.dpSdkConfig = dpSdkConfig
        // This closure is the only place here that calls updateConfig with the init listener.
        // Preload is triggered on both success and failure, in the failure case after the error
        // listeners have been told.
        val requestConfig: () -> Unit = {
            val source = "setDPSdkConfig.foreground"
            outerLog("Config update started: source=$source")
            updateConfig(
                onSuccess = {
                    outerLog("Config update succeeded: source=$source")
                    triggerPreloadWithLocalConfig("remote_config_success")
                    mInitConfigListener?.onSuccess()
                },
                onError = { code, msg ->
                    outerLog("Config update failed: source=$source, code=$code, msg=${msg ?: ""}")
                    val exception = JsException(code, msg ?: "")
                    mGlobalErrorListener?.onError(exception)
                    mInitConfigListener?.onFailed(exception)
                    triggerPreloadWithLocalConfig("remote_config_failed_fallback_local")
                }
            )
        }

        // The previous listener is removed first, so repeated calls to setDPSdkConfig keep a
        // single foreground listener from this object.
        configForegroundListener?.let { AppVisibilityManager.removeListener(it) }
        configForegroundListener = object : AppVisibilityManager.OnAppVisibilityChangedListener {
            override fun onVisibilityChanged(visible: Boolean) {
                // This method never calls updateConfig itself. The fetch happens only when the
                // listener is told the app became visible.
                if (visible) {
                    outerLog("App moved to foreground, triggering config update")
                    requestConfig()
                }
            }
        }
        configForegroundListener?.let(AppVisibilityManager::addListener)
        return this
    }

    internal fun triggerPreloadWithLocalConfig(trigger: String) {
        getPreloadCoordinator().triggerPreload(trigger)
    }

    fun hasSuccessfulPreload(): Boolean {
        return getPreloadCoordinator().hasSuccessfulPreload()
    }

    fun getDPSdkConfig(): DPSDKConfig = dpSdkConfig

    /**
     * 设置预加载 URL（返回 DPSDK，支持继续链式调用）
     */
    fun setPreLoadUrl(activity: FragmentActivity, urlList: List<String>?): DPSDK {
        getPreloadCoordinator().setPreLoadUrl(activity, urlList)
        return this
    }

    /**
     * 根据 appId 获取 DPApp 实例，如果不存在则创建新实例
     */
    fun getDPApp(appId: String): DPApp {
        // A blank id is reported to the global error listener, and the method still goes on to
        // create and cache an app for it.
        if (appId.isBlank()) reportGlobalError("INVALID_APP_ID", "appId is empty")
        if (dpApps == null) dpApps = HashMap()
        return dpApps!![appId] ?: DPApp(appId).also {
            dpApps!![appId] = it
        }
    }

    /**
     * 复制 DPApp 及其配置到新的 appId
     * @param needCopyAppId 需要复制的源 appId
     * @param newAppId 新的 appId
     * @return 复制后的新 DPApp 实例
     */
    fun copyDPApp(needCopyAppId: String, newAppId: String): DPApp {
        // 如果源和目标相同，直接返回现有实例
        if (needCopyAppId == newAppId) {
            return getDPApp(needCopyAppId)
        }

        // An app already cached under newAppId is returned unchanged. Nothing is copied into it.
        if (dpApps == null) dpApps = HashMap()
        dpApps!![newAppId]?.let { return it }

        val needCopyApp = dpApps!![needCopyAppId]
        return if (needCopyApp != null) {
            // 复制配置
            val config = needCopyApp.getDPAppConfig()
            val dpAppLifecycleListener = needCopyApp.getDPAppLifecycleListener()
            val urlChangeListener = needCopyApp.urlChangeListener
            val customEventListener = needCopyApp.customEventListener
            val newDPApp = DPApp(newAppId).apply {
                setDPAppConfig(DPAppConfig.Builder().setExtraUrlParams(config.extraUrlParams ?: emptyMap()).build())
                setDPAppLifecycleListener(dpAppLifecycleListener)
                setUrlChangeListener(urlChangeListener)
                setCustomEventListener(customEventListener)
            }
            dpApps!![newAppId] = newDPApp
            newDPApp
        } else {
            // 源 appId 不存在，创建新实例（使用默认配置）并缓存
            DPApp(newAppId).also { dpApps!![newAppId] = it }
        }
    }

    /**
     * 清理所有 SDK 状态（退出登录时调用）。
     *
     * - 清空缓存的 DPApp 实例
     * - 取消进行中的配置拉取及清理相关状态
     */
    fun logout() {
        // Removing the foreground listener means no further config fetches start on foreground
        // until setDPSdkConfig is called again.
        configForegroundListener?.let { AppVisibilityManager.removeListener(it) }
        configForegroundListener = null
        // The coordinator is released and cleared here. The next getPreloadCoordinator call builds
        // a new one.
        preloadCoordinator?.release()
        preloadCoordinator = null
        AppVisibilityManager.removeAllListener()
        dpApps?.clear()
        dpApps = null
        // Cancelling under the lock and clearing currentCall means the cancelled call's onFailure
        // no longer matches. Because the pending lists are cleared as well, the waiting callers
        // receive neither success nor error.
        synchronized(configRequestLock) {
            currentCall?.let { call ->
                if (!call.isCanceled()) {
                    call.cancel()
                }
            }
            currentCall = null
            currentConfigRequestId = null
            isConfigRequestInFlight = false
            pendingConfigSuccessCallbacks.clear()
            pendingConfigErrorCallbacks.clear()
        }
    }

    fun getDPApps(
        onSuccess: ((Map<String, JsWebConfigResultDetailEntity>) -> Unit)? = null,
        onFail: ((Exception) -> Unit)? = null,
    ) {
        // Delegates directly to JsWebConfigUtils with the given callbacks. No network request is
        // made here.
        JsWebConfigUtils.getAllConfig(onSuccess, onFail)
    }

    // ==================== 打开 Webview ====================

    /**
     * 打开原生 Webview
     * @param context 上下文
     * @param url Webview 打开的 URL
     */
    fun openWebview(context: Context?, url: String) {
        // Initialization is checked first, so an uninitialized SDK reports SDK_NOT_INITIALIZED
        // even when the URL is also blank.
        if (!isInitialized()) {
            val errorMessage = "DPSDK is not initialized before openWebview"
            reportGlobalError("SDK_NOT_INITIALIZED", errorMessage)
            return
        }
        if (url.isBlank()) {
            reportGlobalError("MISSING_URL", "openWebview url is empty")
            return
        }

        val resolvedUrl = resolveOpenWebviewUrl(url)
        JsWebViewActivity.start(context, resolvedUrl, null, "", null, null)
    }

    /**
     * Returns the URL unchanged unless the stored config has a matching app whose route lists
     * allowed params, and some default param passes the filter. Every failure path falls back to
     * the input URL.
     */
    private fun resolveOpenWebviewUrl(url: String): String {
        val configMap = JsWebConfigUtils.hashMap
        // getAllConfig is called only when the map is empty. The same map object is checked again
        // afterwards, and if it is still empty the URL is returned unchanged.
        if (configMap.isEmpty()) JsWebConfigUtils.getAllConfig()
        if (configMap.isEmpty()) return url

        // Picks the app whose url is the longest prefix of the requested URL. When no prefix
        // matches, every score is 0 and some entry is still returned, which is then rejected at
        // the startsWith check below.
        val bestEntry = configMap.maxByOrNull { (_, config) ->
            val baseUrl = config.url ?: ""
            if (url.startsWith(baseUrl)) baseUrl.length else 0
        } ?: return url

        val appConfig = bestEntry.value
        val baseUrl = appConfig.url?.takeIf { url.startsWith(it) } ?: return url
        val defaultParamsMap = parseDefaultParams(appConfig.defaultParams) ?: return url
        if (defaultParamsMap.isEmpty()) return url

        // The route must equal a path entry's path or its reportPageName. A path entry whose path
        // is blank never matches, even when its reportPageName does.
        val routePath = extractRoutePath(url, baseUrl) ?: return url
        val pathConfig = appConfig.pathList?.firstOrNull { path ->
            val configPath = path.path?.trim().orEmpty()
            configPath.isNotEmpty() && (configPath == routePath || path.reportPageName?.trim() == routePath)
        }
        val allowedParams = pathConfig?.params?.takeIf { it.isNotEmpty() } ?: return url
        val allowedParamSet = allowedParams.toSet()
        val existingParamKeys = extractQueryParamKeys(url)

        // Example: defaults pro_code=P1 and lang=en, allowed params productCode and lang, and the
        // URL already has lang. The result is productCode=P1, because pro_code is not allowed and
        // lang is already present.
        val filteredDefaultParams = linkedMapOf<String, String>()
        for ((key, value) in defaultParamsMap) {
            if (key in allowedParamSet && key !in existingParamKeys) filteredDefaultParams[key] = value
            // The pro_code value is also offered as productCode
            if (key == "pro_code" && "productCode" in allowedParamSet && "productCode" !in existingParamKeys) {
                filteredDefaultParams["productCode"] = value
            }
        }
        if (filteredDefaultParams.isEmpty()) return url

        return try {
            val query = filteredDefaultParams.entries.joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            }
            // Example: a URL B#/home gets ?productCode=P1 appended. A URL B#/home?x=1 gets
            // &productCode=P1. Keys and values are URL-encoded as UTF-8.
            val separator = if (url.contains("?")) "&" else "?"
            url + separator + query
        } catch (e: Exception) {
            outerLog("openWebview defaultParams append failed: ${e.message}")
            url
        }
    }

    private fun extractRoutePath(url: String, baseUrl: String): String? {
        // With a fragment, the route is everything after the first #, with any leading slash kept.
        // Otherwise the base and one leading slash are removed. Example: B#/home?x=1 gives /home,
        // and B/home?x=1 gives home.
        val route = if (url.contains("#")) {
            url.substringAfter("#")
        } else {
            try {
                url.removePrefix(baseUrl).removePrefix("/")
            } catch (e: Exception) {
                return null
            }
        }
        return route.split("?", limit = 2).firstOrNull()?.trim()
    }

    private fun extractQueryParamKeys(url: String): Set<String> {
        // With a fragment, only the query inside the fragment is read. Keys in a query before the
        // # are not seen. Example: a=1&b&=3 gives the keys a and b.
        val queryPart = if (url.contains("#")) {
            url.substringAfter("#").substringAfter("?", "")
        } else {
            url.substringAfter("?", "")
        }
        if (queryPart.isBlank()) return emptySet()
        return queryPart.split("&").mapNotNull { pair ->
            pair.split("=", limit = 2).firstOrNull()?.takeIf { it.isNotBlank() }
        }.toSet()
    }

    /**
     * Returns null for blank or unparseable input. Blank keys are dropped, and null values become
     * empty strings.
     */
    private fun parseDefaultParams(defaultParams: String?): Map<String, String>? {
        if (defaultParams.isNullOrBlank()) return null
        return try {
            val jsonObject = JsonUtil.parseObject(defaultParams)
            JsonUtil.getInnerMap(jsonObject)
                ?.mapNotNull { (key, value) ->
                    if (key.isNullOrBlank()) {
                        null
                    } else {
                        key to (value?.toString() ?: "")
                    }
                }
                ?.toMap()
        } catch (e: Exception) {
            outerLog("Failed to parse defaultParams: ${e.message}")
            null
        }
    }

    // ==================== HTML ====================

    /**
     * 下载 HTML 模板（异步，OkHttp）
     */
    private fun downLoadHtml(appId: String, url: String, version: String) {
        // Errors here go to the global error listener instead of the config callbacks, so a failed
        // template download does not change the result of updateConfig.
        try {
            if (url.isEmpty()) return

            val request = Request.Builder()
                .url(url)
                .build()

            val call = okHttpClient.newCall(request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    reportGlobalError("NETWORK_ERROR", "template download failed: ${e.message}")
                    outerLog("Template download failed: msg=${e.message}")
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use {
                            if (!response.isSuccessful) {
                                reportGlobalError("SERVER_ERROR", "template download failed: ${response.isSuccessful}, code: ${response.code}")
                                outerLog("Template download failed: httpSuccess=${response.isSuccessful}, code=${response.code}")
                                return
                            }

                            val responseData = response.body?.string()
                            // The storage key is the text after the last slash of the URL. Two
                            // prefetch URLs that end in the same name are saved under the same
                            // file name for that app and version.
                            val fileName = url.substringAfterLast("/")

                            // An empty or missing body is skipped silently. Nothing is saved and
                            // no error is reported.
                            if (!responseData.isNullOrEmpty()) {
                                JsMmkvUtils.saveHtmlContent(
                                    appId,
                                    fileName,
                                    version,
                                    responseData
                                )
                            }
                        }
                    } catch (e: Exception) {
                        reportGlobalError("NETWORK_ERROR", "template download failed exception: ${e.message}")
                        outerLog("Template download exception: ${e.message}")
                    }
                }
            })
        } catch (e: Exception) {
            reportGlobalError("NETWORK_ERROR", "template download failed exception: ${e.message}")
            outerLog("Template download exception: ${e.message}")
        }
    }

    /**
     * 初始化配置监听器
     */
    interface InitConfigListener {
        fun onSuccess()

        fun onFailed(jsException: JsException)
    }

    object Env {
        const val TEST = "test"         // 测试环境
        const val UAT = "uat"          // UAT环境
        const val PRE = "pre"          // 预发布环境
        const val PRO = "pro"               // 正式环境
    }

    /**
     * 返回键处理类型
     */
    const val BACK_TYPE_SYSTEM = 0 // 针对跳转原生系统返回键
    const val BACK_TYPE_CUSTOM = 1  // 针对自定义返回键

    /**
     * 小程序与H5交互介质的 bridge name
     */
    const val HANDLE_NAME = "dpMiniAppJsbHandler"

    const val SEND_MSG_HANDLER_NAME = "onAppMessageHandler"

    /**
     * Title 字体与字号（全局配置，供 WebView 页面使用）
     */
    private var mTitleTypeface: Typeface? = null
    /**
     * Read through getTitleTextSizeSp. It stays null until setTitleStyle is given a size, and a
     * later call without a size sets it back to null.
     */
    private var mTitleTextSizeSp: Float? = null

}
