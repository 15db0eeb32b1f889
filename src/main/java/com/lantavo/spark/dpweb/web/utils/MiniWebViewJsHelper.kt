/*
 * Bridges JavaScript calls from an H5 page in a BridgeWebView to native actions of a mini-app
 * container. The constructor registers one handler under DPSDK.HANDLE_NAME. That handler drops
 * calls from pages whose host is not whitelisted, unless debug mode is on, and passes the rest to
 * handleH5Data. handleH5Data parses a JsHandlerEntity and switches on its action. Built-in actions
 * reply through the CallBackFunction with WebCallbackUtils JSON, and anything left unhandled is
 * forwarded as a JsCustomEventMsgEntity to the DPApp for appId. The activity is held weakly and
 * released on onDestroy, after which parsed calls fail with "activity is null".
 */
package com.lantavo.spark.dpweb.web.utils

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lantavo.spark.dpweb.BridgeWebView
import com.lantavo.spark.dpweb.CallBackFunction
import com.lantavo.spark.dpweb.entity.JsCustomEventMsgEntity
import com.lantavo.spark.dpweb.entity.JsHandlerConfigEntity
import com.lantavo.spark.dpweb.entity.JsHandlerEntity
import com.lantavo.spark.dpweb.entity.JsSystemJsonEntity
import com.lantavo.spark.dpweb.onFailure
import com.lantavo.spark.dpweb.ui.JsWebViewActivity
import com.lantavo.spark.dpweb.utils.AppUtils
import com.lantavo.spark.dpweb.utils.DeviceUtils
import com.lantavo.spark.dpweb.utils.DpLocationUtil
import com.lantavo.spark.dpweb.utils.EsimUtils
import com.lantavo.spark.dpweb.utils.JsActivityStackManager
import com.lantavo.spark.dpweb.utils.JsMmkvUtils
import com.lantavo.spark.dpweb.utils.JsWebConfigUtils
import com.lantavo.spark.dpweb.utils.JsonUtil
import com.lantavo.spark.dpweb.utils.MiniLogUtils
import com.lantavo.spark.dpweb.utils.getLastPathSegment
import com.lantavo.spark.dpweb.utils.toUrlOrNull
import com.lantavo.spark.dpweb.web.DPSDK
import com.lantavo.spark.dpweb.web.dpapp.DPApp
import com.google.android.gms.location.LocationResult
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.TimeZone

/**
 * Construction wires everything up, so no separate setup call is needed. appId is a public var
 * read on every call, so reassigning it changes which whitelist, page config and DPApp later calls
 * use.
 */
internal class MiniWebViewJsHelper(
    webViewActivity: FragmentActivity,
    private val host: MiniWebViewHost,
    webView: BridgeWebView,
    var appId: String
) :DefaultLifecycleObserver {

    private var mTempCvv: String? = null
    /**
     * Held weakly so the helper, captured by the web view handler, does not keep a finished
     * activity alive; handleH5Data checks it on every call.
     */
    private val activityRef: WeakReference<FragmentActivity> = WeakReference(webViewActivity)

    init {
        // Lifecycle observers must be added on the main thread, so construction on another thread
        // posts the registration; until that post runs, onDestroy is not observed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webViewActivity.lifecycle.addObserver(this)
        } else {
            webViewActivity.runOnUiThread { webViewActivity.lifecycle.addObserver(this) }
        }
        // The handler lambda captures webView and reads its current url on each call, so the check
        // follows navigation inside the same view.
        webView.registerHandler(
            DPSDK.HANDLE_NAME
        ) { data, function ->
            val currentHost = webView.url?.toUrlOrNull()?.host ?: ""
            // Debug mode skips the whitelist entirely, so any host reaches handleH5Data.
            val isDebugMode = DPSDK.getDPSdkConfig().isDebug
            // A missing config or whitelist evaluates to false, so the call is rejected rather
            // than allowed.
            val isPassedHostCheck =
                isDebugMode || JsWebConfigUtils.getConfig(appId)?.whiteListedUrls?.any { whitelistUrl ->
                    isWhitelistedHost(whitelistUrl, currentHost)
                } ?: false
            // Rejected calls return without invoking the callback, so the page's request simply
            // gets no reply.
            if (!isPassedHostCheck) {
                MiniLogUtils.outerLog("WebView host not in whitelist: host=" + currentHost)
                return@registerHandler
            }
            handleH5Data(data, function)
        }
    }

    private fun isWhitelistedHost(whitelistUrl: String?, currentHost: String): Boolean {
        if (whitelistUrl.isNullOrBlank() || currentHost.isEmpty()) return false
        val entry = whitelistUrl.trim()
        val entryHost = entry.toUrlOrNull()?.host?.takeIf { it.isNotEmpty() }
            ?: entry.substringBefore("/").substringBefore(":")
        // Matching is exact apart from case, so "example.com" does not admit "m.example.com".
        return entryHost.isNotEmpty() && entryHost.equals(currentHost, ignoreCase = true)
    }

    /**
     * Clearing the reference makes any later bridge call answer "activity is null" instead of
     * touching a destroyed activity.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        activityRef.clear()
        mTempCvv = null
    }

    /**
     * Public entry point, also called directly besides the registered handler, which skips the
     * host check. Each branch either answers through function itself or leaves isHandled false so
     * the raw data goes to dispatchCustomEvent.
     */
    fun handleH5Data(
        data: String?,
        function: CallBackFunction?
    ) {
        try {
            // Null or unparsable data returns here without any callback.
            val jsEntity = JsonUtil.parseObject(data, JsHandlerEntity::class.java)
                ?: return
            val activity = activityRef.get()

            if (activity == null) {
                if (function != null) {
                    onFailure(function, "", "activity is null")
                }
                return
            }
            // Default target for forwarded events and location requests; only openMiniApp replaces
            // it, and that branch never forwards.
            var targetApp: DPApp = DPSDK.getDPApp(appId)
            var isHandled = false

            val action = jsEntity.action
            // An empty action is left unhandled on purpose and ends up in dispatchCustomEvent
            // below.
            if (action.isNullOrEmpty()) {
                // action 为空，交由暴露方监听 JsCustomEventMsgEntity
            } else {
                when (action) {
                    CLOSE_WEB_VIEW -> {
                        activity.finish()
                        isHandled = true
                    }

                    OPEN_WEB_VIEW -> {
                        // handleOpenWebViewPage returns true even after reporting an error, so a
                        // bad openWebView call is never forwarded.
                        isHandled = handleOpenWebViewPage(activity, jsEntity, function)
                    }

                    OPEN_MINI_APP -> {
                        val target = jsEntity.target
                        var childAppId = ""
                        var page: String? = null
                        // target carries JSON such as {"appId":"c1","path":"/p"}; if it is missing
                        // or fails to parse, childAppId stays "" and page stays null, and the copy
                        // is still opened.
                        if (!target.isNullOrEmpty()) {
                            try {
                                val targetObj = JsonUtil.parseObject(target)
                                childAppId = targetObj?.getString("appId") ?: ""
                                page = targetObj?.getString("path")
                            } catch (ignored: Throwable) {
                            }
                        }
                        targetApp = DPSDK.copyDPApp(appId, childAppId)
                        targetApp.open(activity,page)
                        isHandled = true
                    }

                    CAN_I_USE -> {
                        canIUse(activity, jsEntity, function)
                        isHandled = true
                    }

                    GET_MINIAPP_CONFIG -> {
                        getMiniAppConfig(activity, jsEntity, function)
                        isHandled = true
                    }

                    GET_WEBVIEW_CONFIG -> {
                        isHandled = getWebviewConfig(activity, jsEntity, function)
                    }

                    GET_SYSTEM_INFO -> {
                        isHandled = getSystemInfo(activity, function)
                    }

                    SET_CLIPBOARD_DATA -> {
                        setClipboardData(activity, jsEntity, function)
                        isHandled = true
                    }

                    GO_TO_ESIM_SETTINGS -> {
                        goToESIMSettings(activity, jsEntity, function)
                        isHandled = true
                    }

                    GET_SDK_INFO -> {
                        isHandled = getSdkInfo(function)
                    }

                    GET_LOCATION -> {
                        handleGetLocation(activity, targetApp, jsEntity, data, function)
                        isHandled = true
                    }

                    NAVIGATE_BACK -> {
                        val steps = jsEntity.steps
                        // steps is passed through unchecked, including null.
                        host.popWebViewBack(steps)
                        isHandled = true
                    }

                    GET_CHANNEL_TOKEN -> {
                        // getChannelToken always goes to the DPApp; no native answer exists for
                        // it.
                        dispatchCustomEvent(activity, data, targetApp, function)
                        isHandled = true
                    }

                    GET_AUTH_CODE,
                    REQUEST_AUTH_CODE -> {
                        // With a stored auth code, both action names get a success reply whose
                        // expiresIn is fixed at 300 and whose scope defaults to "basic".
                        val authCode = DPSDK.getAuthCode()
                        if (!authCode.isNullOrEmpty()) {
                            function?.onCallBack(
                                WebCallbackUtils.createJson(
                                    1, mapOf(
                                        "authCode" to authCode,
                                        "authCodeType" to "saasToken",
                                        "token" to authCode,
                                        "tokenType" to "saas",
                                        "expiresIn" to 300,
                                        "scope" to (jsEntity.scope ?: "basic"),
                                        "message" to "Auth token returned successfully"
                                    )
                                )
                            )
                        } else {
                            // 有渠道时不在此处回调
                            if (!DPSDK.getChannel().isNullOrEmpty()) {
                                // Leaves handleH5Data entirely, so neither a callback nor
                                // dispatchCustomEvent happens here; the channel side is expected
                                // to answer.
                                return
                            }
                            val errorMsg = "authCode is unavailable"
                            // Without a channel the missing code is reported globally and to the
                            // page under the same code.
                            DPSDK.reportGlobalError("AUTH_CODE_UNAVAILABLE", errorMsg)
                            function?.let { onFailure(it, "AUTH_CODE_UNAVAILABLE", errorMsg) }
                        }
                        isHandled = true
                    }

                    JSB_READY -> {
                        host.jsbReady()
                        isHandled = true
                    }

                    WEB_VIEW_CONFIG -> {
                        // A missing or malformed pageSetting is ignored, but the action still
                        // counts as handled, so nothing is forwarded.
                        val configEntity = runCatching {
                            val pageSettingValue = jsEntity.pageSetting
                            JsonUtil.parseObject<JsHandlerConfigEntity>(
                                    pageSettingValue, JsHandlerConfigEntity::class.java
                                )
                        }.getOrNull()
                        if (configEntity != null) {
                            host.updatePageSetting(configEntity)
                        }
                        isHandled = true
                    }

                    CLOSE_MINI_APP -> {
                        // The success reply is sent before any activity is finished, while the
                        // page can still receive it.
                        val jsOnSuccess = WebCallbackUtils.createJson(
                            1, mapOf(
                                "data" to mapOf(
                                    "message" to "小程序关闭成功"
                                )
                            )
                        )
                        function?.onCallBack(jsOnSuccess)
                        // Two lifecycle events go to the host in this order, navigation close
                        // first, then onClose with reason and timestamp.
                        host.sendLifecycleEvent("onNavigationClose", mapOf(
                            "action" to CLOSE_MINI_APP
                        ))
                        host.sendLifecycleEvent("onClose", mapOf(
                            "reason" to "jsbridge_closeMiniApp",
                            "timestamp" to System.currentTimeMillis()
                        ))
                        // Every other tracked activity is finished first, and the current one
                        // last, after the loop.
                        for ((_, activityValue) in JsActivityStackManager.getInstance().activitySet) {
                            if (activityValue != activity) {
                                activityValue.finish()
                            }
                        }
                        activity.finish()
                        isHandled = true
                    }

                    else -> {
                        // Non-built-in actions are parsed again as a custom event to catch
                        // auth-code requests wrapped as action "customEvent".
                        val customEventEntity = JsonUtil.parseObject(data, JsCustomEventMsgEntity::class.java)
                        val eventType = customEventEntity?.eventType
                        val isAuthCodeEvent = action == "customEvent" &&
                                (eventType == GET_AUTH_CODE || eventType == REQUEST_AUTH_CODE)
                        // With a stored code the wrapped request gets the shorter reply, authCode
                        // and authCodeType only.
                        if (isAuthCodeEvent && !DPSDK.getAuthCode().isNullOrEmpty()) {
                            function?.onCallBack(
                                WebCallbackUtils.createJson(
                                    1, mapOf(
                                        "authCode" to DPSDK.getAuthCode(),
                                        "authCodeType" to "saasToken"
                                    )
                                )
                            )
                            isHandled = true
                        } else if (isAuthCodeEvent && DPSDK.getChannel().isNullOrEmpty()) {
                            // Unlike the direct auth actions, a wrapped request with a channel set
                            // falls through to dispatchCustomEvent instead of returning.
                            val errorMsg = "authCode is unavailable"
                            DPSDK.reportGlobalError("AUTH_CODE_UNAVAILABLE", errorMsg)
                            function?.let { onFailure(it, "AUTH_CODE_UNAVAILABLE", errorMsg) }
                            isHandled = true
                        }
                        // 其余情况交由 dispatchCustomEvent 处理
                    }

                }
            }
            // Reached for empty actions, unknown actions, and custom events not answered above.
            if (!isHandled) {
                dispatchCustomEvent(activity, data, targetApp, function)
            }
        } catch (e: Exception) {
            // Reporting is wrapped separately so a throwing callback cannot stop the log line
            // below.
            try {
                if (function != null) {
                    onFailure(function, "", e.message)
                }
            } catch (ignored: Throwable) {
            }
            MiniLogUtils.outerLog("Handle H5 data exception: " + e.message)
        }
    }

    /**
     * Forwards the raw JSON plus its parsed form to the target DPApp, which then owns the reply.
     * Null or unparsable data is dropped with no callback.
     */
    private fun dispatchCustomEvent(
        activity: FragmentActivity,
        data: String?,
        targetApp: DPApp,
        function: CallBackFunction?
    ) {
        if (data == null) return
        val entity = JsonUtil.parseObject(data, JsCustomEventMsgEntity::class.java) ?: return
        targetApp.handleH5Data(activity, data, entity, function)
    }

    /**
     * Replies with statusCode 1 in both cases; availability is carried in isAvailable. For
     * example, target "navigateBack" gives isAvailable 1 with minSdkVersion "1.0.2".
     */
    private fun canIUse(
        activity: FragmentActivity,
        jsEntity: JsHandlerEntity,
        function: CallBackFunction?
    ) {
        try {
            val target = jsEntity.target
            // Any target absent from ACTION_VERSION_MAP, including null, gives isAvailable 0.
            val minSdkVer = ACTION_VERSION_MAP[target]
            if (minSdkVer.isNullOrEmpty()) {
                val data: MutableMap<String, Any?> = HashMap()
                data["isAvailable"] = 0
                data["platform"] = "Android"
                data["target"] = target
                function?.onCallBack(WebCallbackUtils.createJson(1, data))
            } else {
                val data: MutableMap<String, Any?> = HashMap()
                data["isAvailable"] = 1
                data["minSdkVersion"] = minSdkVer
                data["platform"] = "Android"
                data["target"] = target
                function?.onCallBack(WebCallbackUtils.createJson(1, data))
            }
        } catch (t: Throwable) {
            function?.let { onFailure(it, "canIUse_fail", t.message) }
        }
    }

    /**
     * Asks the host for permission when neither location permission is granted, otherwise starts
     * locating. This is also the re-entry point after the host grants permission.
     */
    private fun handleGetLocation(
        activity: FragmentActivity,
        targetApp: DPApp,
        jsEntity: JsHandlerEntity,
        rawData: String?,
        function: CallBackFunction?
    ) {
        if (!hasLocationPermission(activity)) {
            requestLocationPermissionFromHost(activity, targetApp, jsEntity, rawData, function)
        } else {
            locateAndCallback(activity, function)
        }
    }

    /**
     * Either fine or coarse permission is enough to locate.
     */
    private fun hasLocationPermission(activity: FragmentActivity): Boolean {
        return ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Sends a requestLocationPermission custom event to the DPApp with jsEntity.target, or data if
     * target is null, as its payload. The DPApp reports back through callbackToSdk instead of to
     * the page.
     */
    private fun requestLocationPermissionFromHost(
        activity: FragmentActivity,
        targetApp: DPApp,
        jsEntity: JsHandlerEntity,
        rawData: String?,
        function: CallBackFunction?
    ) {
        // 构建 requestLocationPermission 的 customEvent
        val requestLocationPermissionEntity = JsCustomEventMsgEntity(
            appId,
            "customEvent",
            REQUEST_LOCATION_PERMISSION,
            jsEntity.target ?: jsEntity.data
        )
        // Only statusCode 1 counts as granted; unparsable data or a missing field gives 0 and is
        // treated as denied.
        val callbackToSdk = CallBackFunction { callbackData ->
            val statusCode = runCatching {
                val obj = JsonUtil.parseObject(callbackData)
                obj?.optInt("statusCode", 0) ?: 0
            }.getOrDefault(0)
            if (statusCode == 1) {
                // Re-enters handleGetLocation, which checks the permission again rather than
                // trusting the reported status.
                handleGetLocation(activity, targetApp, jsEntity, rawData, function)
            } else {
                val msg = runCatching {
                    val obj = JsonUtil.parseObject(callbackData)
                    obj?.optString("msg")
                }.getOrNull()
                // The host's msg is passed on when present, otherwise a fixed denial text.
                function?.let { onFailure(it, "location_permission_denied", msg ?: "location permission denied") }
            }
        }
        // A null rawData is sent as an empty string.
        targetApp.handleH5Data(activity, rawData ?: "", requestLocationPermissionEntity, callbackToSdk)
    }

    /**
     * Creates a new DpLocationUtil per request. Every outcome unregisters the listener, so the
     * page gets exactly one reply per fix or error.
     */
    private fun locateAndCallback(activity: FragmentActivity, function: CallBackFunction?) {
        val dpLocationUtil = DpLocationUtil(activity.applicationContext)
        dpLocationUtil.registerListener(object : DpLocationUtil.LocationResultListener {
            override fun onFindLocation(
                locationResult: LocationResult,
                locateType: String,
                googleLocateTime: String,
                androidLocateTime: String
            ) {
                // A result without a last location is reported as a failure rather than as zero
                // coordinates.
                val location = locationResult.lastLocation
                if (location == null) {
                    dpLocationUtil.unregisterListener()
                    function?.let { onFailure(it, "location_fail", "location is null") }
                    return
                }
                val data: MutableMap<String, Any> = HashMap()
                data["latitude"] = location.latitude
                data["longitude"] = location.longitude
                // accuracy is a float on Location and is widened so the map holds a Double.
                data["accuracy"] = location.accuracy.toDouble()
                data["providerType"] = locateType
                // The reply goes out before unregistering, so it is sent even if unregistering
                // throws.
                function?.onCallBack(WebCallbackUtils.createJson(1, data))
                dpLocationUtil.unregisterListener()
            }

            override fun onError(errorMsg: String) {
                dpLocationUtil.unregisterListener()
                function?.let { onFailure(it, "location_fail", errorMsg) }
            }
        })
        // start must follow registerListener, or results arriving before registration would have
        // no listener.
        dpLocationUtil.start()
    }

    private fun getWebviewConfig(
        activity: FragmentActivity,
        jsEntity: JsHandlerEntity,
        function: CallBackFunction?
    ): Boolean {
        // Returns the host's current page config unchanged; activity and jsEntity are not read.
        function?.onCallBack(
            WebCallbackUtils.createJson(
                1,
                host.getCurrentJsHandlerConfigEntity()
            )
        )
        return true
    }

    /**
     * Reads the stored config JSON. If target has no appId, the whole stored object is returned as
     * a map; otherwise only the value stored under that appId. For example, {"appId":"c1"} returns
     * the object under key "c1".
     */
    private fun getMiniAppConfig(
        activity: FragmentActivity,
        jsEntity: JsHandlerEntity,
        function: CallBackFunction?
    ) {
        val target = jsEntity.target
        try {
            // A null target is parsed as an empty string; anything thrown here is reported through
            // the catch below.
            val targetObj = JsonUtil.parseObject(target ?: "")
            val childAppId = targetObj?.getString("appId") ?: ""
            val mapType = object : TypeToken<Map<String, Any>>() {}.type
            if (childAppId.isEmpty()) {
                val parseObject: Map<String, Any>? = JsonUtil.parseObject<Map<String, Any>>(
                        JsMmkvUtils.getConfig() ?: "", mapType
                    )
                function?.onCallBack(
                    WebCallbackUtils.createJson(
                        1, parseObject
                    )
                )
            } else {
                // The value under childAppId is re-parsed as its own map, so it must itself be a
                // JSON object string or object.
                val parseObject = JsonUtil.parseObject<Map<String, Any>>(
                    JsonUtil.parseObject(JsMmkvUtils.getConfig() ?: "")?.getString(childAppId) ?: "", mapType
                )
                function?.onCallBack(
                    WebCallbackUtils.createJson(
                        1, parseObject
                    )
                )
            }
        } catch (e: Throwable) {
            function?.let { onFailure(it, "", e.message) }
        }
    }

    private fun goToESIMSettings(
        activity: FragmentActivity,
        jsEntity: JsHandlerEntity,
        function: CallBackFunction?
    ) {
        EsimUtils.openEsimSettings(activity)
        // Replies success right after asking EsimUtils to open the settings, without any result
        // from that screen.
        function?.onCallBack(WebCallbackUtils.createJson(1))
    }

    /**
     * Writes data as plain text, then reads the primary clip back. Success is reported only when
     * the read-back text equals data exactly.
     */
    private fun setClipboardData(
        activity: FragmentActivity,
        jsEntity: JsHandlerEntity,
        function: CallBackFunction?
    ) {
        try {
            val data = jsEntity.data
            val clipboard = activity.getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as? ClipboardManager

            // Write
            val clip = ClipData.newPlainText("probe", data)
            // When no ClipboardManager is available, nothing is written and readOk stays false.
            clipboard?.setPrimaryClip(clip)

            // Read back
            var readOk = false
            clipboard?.let { cm ->
                if (cm.hasPrimaryClip()) {
                    val newClip = cm.primaryClip
                    if ((newClip?.itemCount ?: 0) > 0) {
                        val firstItem = newClip?.getItemAt(0)
                        val text = firstItem?.coerceToText(activity)?.toString()
                        // Only the first clip item is compared, coerced to text for the given
                        // activity.
                        if (text == data) {
                            readOk = true
                        }
                    }
                }
            }
            // Without a callback, the write still happens but no result is reported.
            if (function == null) {
                return
            }
            if (clipboard == null) {
                onFailure(function, "", "clipboard is null")
            } else if (readOk) {
                function.onCallBack(
                    WebCallbackUtils.createJson(1)
                )
            } else {
                onFailure(function, "", "read check fail")
            }
        } catch (t: Throwable) {
            function?.let { onFailure(it, "", t.message) }
        }
    }

    /**
     * 获取系统信息并回调给 H5
     */
    fun getSystemInfo(
        activity: FragmentActivity,
        callBackFunction: CallBackFunction?
    ): Boolean {
        // The constructor is positional, so the arguments must stay in JsSystemJsonEntity's
        // parameter order; the platform field is always "android".
        val jsSystemJsonEntity = JsSystemJsonEntity(
            AppUtils.getVersionName(activity),
            "android",
            AppUtils.getOSVersion(),
            DPSDK.getDPSdkConfig().language,
            DeviceUtils.getUniqueDeviceId(),
            TimeZone.getDefault().id,
            AppUtils.getPhoneInfo()
        )
        callBackFunction?.onCallBack(
            WebCallbackUtils.createJson(
                1, jsSystemJsonEntity
            )
        )
        return true
    }

    private fun getSdkInfo(callBackFunction: CallBackFunction?):Boolean{
        // The reported version is a fixed string here, independent of ACTION_VERSION_MAP.
        val data = mapOf("version" to "2.0.3")
        callBackFunction?.onCallBack(
            WebCallbackUtils.createJson(
                1,
                data
            )
        )
        return true
    }

    /**
     * Opens url in a new JsWebViewActivity with a merged page setting, optionally closing earlier
     * pages. Always returns true, so handleH5Data treats every openWebView as handled, including
     * failures reported to the page.
     */
    fun handleOpenWebViewPage(
        activity: FragmentActivity,
        jsEntity: JsHandlerEntity,
        function: CallBackFunction?
    ): Boolean {
        try {
            val jumpUrl = jsEntity.url
            // A missing url is reported both globally and to the page, and no page is opened.
            if (jumpUrl.isNullOrEmpty()) {
                val errorMsg = "openWebview url is missing"
                DPSDK.reportGlobalError("MISSING_URL", errorMsg)
                function?.let { onFailure(it, "MISSING_URL", errorMsg) }
            } else {
                val pageName = jsEntity.pageName
                val reportPageName = jsEntity.reportPageName
                // Default params are appended before the host check and the start below, so both
                // see the extended URL.
                val resolvedUrl = appendDefaultParams(jumpUrl, appId)

                // The page's own pageSetting is parsed first; an empty string counts as absent.
                var statusTypeBean: JsHandlerConfigEntity? = jsEntity.pageSetting?.let { pageSettingValue ->
                    if (pageSettingValue.isNotEmpty()) {
                        JsonUtil.parseObject(pageSettingValue, JsHandlerConfigEntity::class.java)
                    } else null
                }
                // 根据 url 匹配对应的配置
                val urlPageConfig = run {
                    // Matches the URL's last path segment as a substring of each configured path,
                    // taking the first hit. For example, segment "pay" matches path
                    // "/order/payment".
                    val urlPath = jumpUrl.getLastPathSegment() ?: ""
                    JsWebConfigUtils.getConfig(appId)?.pathList?.firstOrNull { item ->
                        val path = item.path ?: ""
                        urlPath.isNotEmpty() && path.contains(urlPath)
                    }?.pageSetting
                }
                // 获取全局 pageSetting
                val pageSetting = JsWebConfigUtils.getConfig(appId)?.pageSetting

                // 合并顺序：全局 < 路径配置 < 业务 JS（jsEntity，优先级最高）
                val mergedPageSetting = LinkedHashMap<String, Any?>()
                // Merge order is global, then path config, then the hideHead default, then the
                // page's own setting; later putAll calls overwrite earlier keys.
                pageSetting?.let { ps ->
                    JsonUtil.objectToMap(ps)?.let { mergedPageSetting.putAll(it) }
                }
                urlPageConfig?.let { upc ->
                    JsonUtil.objectToMap(upc)?.let { mergedPageSetting.putAll(it) }
                }
                // 非 lantavo 域名 hideHead 兜底 "0"
                val urlHost = resolvedUrl.toUrlOrNull()?.host ?: ""
                // For a host lacking that substring, hideHead becomes "0" unless the page's own
                // setting sets it again. For example, global "1" with no page value yields "0".
                if (urlHost.isNotEmpty() && !urlHost.contains("lantavo", ignoreCase = true)) {
                    mergedPageSetting["hideHead"] = "0"
                }
                // 业务自定义配置优先级最高，在最后覆盖
                statusTypeBean?.let { sb ->
                    JsonUtil.objectToMap(sb)?.let { mergedPageSetting.putAll(it) }
                }
                // If the merged map cannot be converted, statusTypeBean keeps only the page's own
                // parsed setting.
                JsonUtil.mapToObject(mergedPageSetting, JsHandlerConfigEntity::class.java)?.let {
                    statusTypeBean = it
                }
                // 根据 closeAllPrevPage 和 closePrevPage 处理上一页
                val closeAllPrevPage = jsEntity.closeAllPrevPages ?: "0"
                // Only the exact string "1" enables either close flag; null defaults to "0".
                val closePrevPage = jsEntity.closePrevPage ?: "0"
                // 关闭本次小程序所有页面
                if (closeAllPrevPage == "1") {
                    // Other tracked activities are finished before the new page starts; the
                    // current one stays alive to serve as the start context.
                    try {
                        for (entry in JsActivityStackManager.getInstance().activitySet) {
                            if(entry.value != activity) {
                                entry.value.finish()
                            }
                        }
                    } catch (ignored: Exception) {
                    }
                }
                // pageName and reportPageName go to the new page as given, including null.
                JsWebViewActivity.start(
                    activity,
                    resolvedUrl,
                    statusTypeBean,
                    appId,
                    pageName,
                    reportPageName
                )

                // 关闭上一个页面
                if (closePrevPage == "1" || closeAllPrevPage == "1") {
                    // The current activity finishes only after start, so its context is still
                    // valid when launching.
                    activity.finish()
                }
            }
        } catch (t: Throwable) {
            function?.let { onFailure(it, "", t.message) }
        }
        return true
    }

    /**
     * 根据 appId 取出 pathList，取得与当前 URL 的路径、参数。和 Json 配置要追加的参数
     * 判断是否在 pathList 中，如果不在则不需要追加。如果在，则匹配 json 中 params 数组配置。如果当前参数已存在则无需追加，如果不存在则进行追加
     */
    private fun appendDefaultParams(url: String, appId: String): String {
        val config = JsWebConfigUtils.getConfig(appId)
        val defaultParamsStr = config?.defaultParams ?: return url
        val defaultParams = parseDefaultParams(defaultParamsStr) ?: return url
        if (defaultParams.isEmpty()) {
            return url
        }
        val route = extractRoutePath(url) ?: return url
        val pathList = config.pathList ?: return url
        // A path entry matches on its trimmed path or on its reportPageName; entries with an empty
        // path never match.
        val pathEntity = pathList.firstOrNull {
            val path = it.path?.trim() ?: ""
            path.isNotEmpty() && (path == route || it.reportPageName?.trim() == route)
        } ?: return url
        val configParams = pathEntity.params
        if (configParams.isNullOrEmpty()) {
            return url
        }
        // Only keys listed in the path's params can be added; keys already in the query are never
        // replaced.
        val allowedParams = configParams.toSet()
        val existingKeys = extractQueryParamKeys(url)
        val finalParams = LinkedHashMap<String, String>()
        for ((key, value) in defaultParams) {
            if (allowedParams.contains(key) && !existingKeys.contains(key)) {
                finalParams[key] = value
            }
            // pro_code is also copied under productCode when that name is allowed and absent,
            // independently of whether pro_code itself is added.
            if (key == "pro_code" && allowedParams.contains("productCode") && !existingKeys.contains("productCode")) {
                finalParams["productCode"] = value
            }
        }
        if (finalParams.isEmpty()) {
            return url
        }
        return try {
            val query = finalParams.entries.joinToString("&") { entry ->
                "${urlEncode(entry.key)}=${urlEncode(entry.value)}"
            }
            // The joiner depends on any "?" in the whole string. With a "#", the new pairs land
            // after the fragment, where extractQueryParamKeys also reads them.
            val joiner = if (url.contains("?")) "&" else "?"
            "$url$joiner$query"
        } catch (e: Exception) {
            MiniLogUtils.outerLog("defaultParams append failed: ${e.message}")
            url
        }
    }
    private fun extractRoutePath(url: String): String? {
        // With a fragment, the route is taken from after the first "#", and the URL path is
        // ignored.
        val routePath = if (url.contains("#")) {
            url.substringAfter("#")
        } else {
            try {
                URL(url).path
            } catch (e: Exception) {
                // An unparsable URL without a fragment yields null, which leaves the url unchanged
                // in appendDefaultParams.
                return null
            }
        }
        return routePath.split("?", limit = 2).firstOrNull()?.trim()
    }
    /**
     * Collects only key names. For a URL with "#", only the query inside the fragment is read; for
     * example, "a=1&&b" gives {a, b}, with blank keys dropped.
     */
    private fun extractQueryParamKeys(url: String): Set<String> {
        val query = if (url.contains("#")) {
            val fragment = url.substringAfter("#")
            fragment.substringAfter("?", "")
        } else {
            url.substringAfter("?", "")
        }

        if (query.isBlank()) {
            return emptySet()
        }
        return query.split("&")
            .mapNotNull { part ->
                part.split("=", limit = 2)
                    .firstOrNull()
                    ?.takeIf { it.isNotBlank() }
            }
            .toSet()
    }
    /**
     * Blank input or a parse error gives null, which makes appendDefaultParams return the url
     * unchanged.
     */
    private fun parseDefaultParams(defaultParams: String): Map<String, String>? {
        if (defaultParams.isBlank()) {
            return null
        }
        return try {
            val obj = JsonUtil.parseObject(defaultParams)
            // Blank keys are dropped, values are stringified, and null values become "".
            JsonUtil.getInnerMap(obj)
                ?.mapNotNull { (key, value) ->
                    key?.takeIf { it.isNotBlank() }?.let { it to (value?.toString() ?: "") }
                }
                ?.toMap()
        } catch (e: Exception) {
            MiniLogUtils.outerLog("defaultParams parse failed: ${e.message}")
            null
        }
    }
    /**
     * Form encoding, so a space becomes "+" and "&" or "=" inside a value cannot split the query.
     */
    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    }

    /**
     * Action names compared against jsEntity.action in handleH5Data. REQUEST_LOCATION_PERMISSION
     * is only sent to the DPApp as an event type, never matched as an incoming action.
     */
    companion object Action {
        const val CLOSE_WEB_VIEW = "closeWebView"
        const val OPEN_WEB_VIEW = "openWebView"
        const val JSB_READY = "jsbReady"
        const val SET_CLIPBOARD_DATA = "setClipboardData"
        const val GO_TO_ESIM_SETTINGS = "goToESIMSettings"
        const val WEB_VIEW_CONFIG = "webViewConfig"
        const val GET_WEBVIEW_CONFIG = "getWebviewConfig"

        const val GET_SYSTEM_INFO = "getSystemInfo"
        const val GET_SDK_INFO = "getSdkInfo"
        const val CAN_I_USE = "canIUse"
        const val GET_LOCATION = "getLocation"
        const val OPEN_MINI_APP = "openMiniApp"
        const val GET_MINIAPP_CONFIG = "getMiniAppConfig"
        const val NAVIGATE_BACK = "navigateBack"
        const val GET_CHANNEL_TOKEN = "getChannelToken"
        const val GET_AUTH_CODE = "getAuthCode"
        const val REQUEST_AUTH_CODE = "requestAuthCode"
        const val CLOSE_MINI_APP = "closeMiniApp"

        const val REQUEST_LOCATION_PERMISSION = "requestLocationPermission"
        /**
         * Lookup table for canIUse: an action's presence marks it available, and its value is
         * returned as minSdkVersion.
         */
        val ACTION_VERSION_MAP = mapOf(
            GET_SYSTEM_INFO to "1.0.0",
            GET_SDK_INFO to "2.0.0",
            CLOSE_WEB_VIEW to "1.0.0",
            OPEN_WEB_VIEW to "1.0.0",
            WEB_VIEW_CONFIG to "1.0.0",
            OPEN_MINI_APP to "1.0.0",
            JSB_READY to "1.0.0",
            SET_CLIPBOARD_DATA to "1.0.0",
            GO_TO_ESIM_SETTINGS to "1.0.0",
            GET_MINIAPP_CONFIG to "1.0.0",
            GET_WEBVIEW_CONFIG to "1.0.0",
            NAVIGATE_BACK to "1.0.2",
            CAN_I_USE to "1.0.2",
            GET_AUTH_CODE to "2.0.0",
            REQUEST_AUTH_CODE to "2.0.0",
            CLOSE_MINI_APP to "2.0.1"
        )
    }
}
