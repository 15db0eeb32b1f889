/*
 * Turns a mini app's configured pages into a web URL and page settings, then either returns a web
 * view fragment or starts a web view activity. It also holds the per-app listeners and DPAppConfig
 * that other code reads. Both path-based entry points run the same steps in order: SDK readiness,
 * config lookup, page selection, URL building through buildUrl and parseDefaultParams, merging
 * global and page settings, picking a localized title, a host check on hideHead, and a tracking
 * event. Any early failure logs, reports a global error code and yields no page.
 */
package com.lantavo.spark.dpweb.web.dpapp

import android.content.Context
import android.graphics.Typeface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lantavo.spark.dpweb.CallBackFunction
import com.lantavo.spark.dpweb.entity.JsCustomEventMsgEntity
import com.lantavo.spark.dpweb.entity.JsHandlerConfigEntity
import com.lantavo.spark.dpweb.entity.JsPathEntity
import com.lantavo.spark.dpweb.ui.JsWebViewActivity
import com.lantavo.spark.dpweb.ui.JsWebViewFragment
import com.lantavo.spark.dpweb.utils.JsWebConfigUtils
import com.lantavo.spark.dpweb.utils.JsonUtil
import com.lantavo.spark.dpweb.utils.MiniLogUtils
import com.lantavo.spark.dpweb.utils.toUrlOrNull
import com.lantavo.spark.dpweb.web.DPSDK
import com.lantavo.spark.dpweb.web.listener.DPAppLifecycleListener
import com.lantavo.spark.dpweb.web.listener.NavigationBackInterceptListener
import com.lantavo.spark.dpweb.web.listener.SecurityDialogListener
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * appId picks the config from JsWebConfigUtils and is passed to every container this class opens.
 * Listeners and config stay on the instance until they are replaced or removed through the
 * chaining setters.
 */
class DPApp(
    val appId: String
) {

    /**
     * Receives the activity, the raw data string, the parsed event entity and an optional
     * callback. Within this class it is only invoked by handleH5Data.
     */
    var customEventListener: ((FragmentActivity, String, JsCustomEventMsgEntity, CallBackFunction?) -> Unit)? =
        null
        private set
    var titleTypeface: Typeface? = null
        private set
    var titleTextSizeSp: Float? = null
        private set
    var navigationBackInterceptListener: NavigationBackInterceptListener? = null
        private set
    var securityDialogListener: SecurityDialogListener? = null
        private set
    var urlChangeListener: ((FragmentActivity, URL) -> Unit)? = null
        private set
    var dpAppLifecycleListener: DPAppLifecycleListener? = null
        private set
    /**
     * Starts as a default builder result. buildUrl reads extraUrlParams from whatever config is
     * set at call time, so set it before open or getFragmentPage for it to affect the URL.
     */
    var dpAppConfig: DPAppConfig = DPAppConfig.Builder().build()
        private set

    private fun logOpenTraceDebug(message: String) {
    }

    /**
     * Returns null when the SDK is not initialized, the app config or its url is missing, or no
     * page matches. Otherwise it returns a fragment for the built URL, and the tracking event
     * marks isFragment as true.
     */
    fun getFragmentPage(context: Context?, path: String? = null): Fragment? {
        if (!DPSDK.isInitialized()) {
            val msg = "DPSDK is not initialized before getFragmentPage/open"
            DPSDK.reportGlobalError("SDK_NOT_INITIALIZED", msg)
            return null
        }
        val config = JsWebConfigUtils.getConfig(appId)
        if (config == null) {
            val msg = "DPApp open config is null for appId: $appId"
            MiniLogUtils.outerLog(msg)
            DPSDK.reportGlobalError("APP_CONFIG_NOT_FOUND", msg)
            return null
        }
        val configUrl = config.url ?: run {
            val msg = "DPApp open configUrl is null for appId: $appId"
            MiniLogUtils.outerLog(msg)
            DPSDK.reportGlobalError("CONFIG_NOT_LOADED", msg)
            return null
        }
        // A null or empty path selects the first entry flagged isHomePage == true. A missing
        // pathList also yields null and ends in PAGE_NOT_FOUND.
        val targetItem =
            if (path.isNullOrEmpty()) {
                // 查找首页 (isHomePage = true)
                config.pathList?.find { it.isHomePage == true }
            } else {
                // Matching is exact and case-sensitive, and the first match wins. For example,
                // "home" does not match "/home".
                config.pathList?.find { it.path == path }
            }
        if (targetItem == null) {
            val msg = "DPApp open targetItem is null for path: $path"
            MiniLogUtils.outerLog(msg)
            DPSDK.reportGlobalError("PAGE_NOT_FOUND", msg)
            return null
        }
        val defaultParams = JsWebConfigUtils.getConfig(appId)?.defaultParams
        val finalUrl = buildUrl(configUrl, targetItem.path, targetItem.params, defaultParams)

        // 4. 处理个性化配置：合并全局配置与单页配置
        val globalPageSetting = config.pageSetting

        // This assigns into the path entry taken from the object returned by getConfig, so the
        // merged setting is written back onto that entry.
        if (targetItem.pageSetting == null) {
            // 如果单页配置为空，使用全局配置；全局配置也为空时使用默认配置
            targetItem.pageSetting = globalPageSetting ?: JsHandlerConfigEntity()
        } else if (globalPageSetting != null) {
            // Global keys go in first and page keys after, so on a duplicate key the page value
            // wins. For example, global hideHead "1" plus page hideHead "0" gives "0". If
            // mapToObject returns null, the page setting keeps its unmerged value.
            val globalPageSettingMap = JsonUtil.objectToMap(globalPageSetting)
            val totalMap = mutableMapOf<String, Any>()
            globalPageSettingMap?.let { totalMap.putAll(it) }
            val pageSettingMap = JsonUtil.objectToMap(targetItem.pageSetting)
            pageSettingMap?.let { totalMap.putAll(it) }
            JsonUtil.mapToObject(totalMap, JsHandlerConfigEntity::class.java)?.let {
                targetItem.pageSetting = it
            }
        }
        //处理headTitle
        var headTitle: String? = null
        // pageName is parsed as a JSON object keyed by language code. The entry for the SDK's
        // configured language is used, and "en-US" is the fallback when that entry is absent or
        // empty. For example, {"en-US":"Home"} with language "fr-FR" gives "Home". A parse
        // exception leaves headTitle null.
        if (targetItem.pageSetting != null && targetItem.pageName != null) {
            try {
                val jsonObject = JsonUtil.parseObject(targetItem.pageName!!)
                if (jsonObject != null && jsonObject.has(DPSDK.getDPSdkConfig().language)) {
                    headTitle = jsonObject.getString(DPSDK.getDPSdkConfig().language)
                }
                // if no language title, fallback to title en
                if (headTitle.isNullOrEmpty()) {
                    // 尝试获取英文标题
                    if (jsonObject != null && jsonObject.has("en-US")) {
                        headTitle = jsonObject.getString("en-US")
                    }
                }
            } catch (e: Exception) {

            }
        }

        // if url domain is not lantavo then force hideHead to "0"
        val finalPageSetting = targetItem.pageSetting
        // If toUrlOrNull fails, the host becomes empty, and the check below then leaves hideHead
        // untouched.
        val urlDomain = finalUrl.toUrlOrNull()?.host ?: ""
        // A non-empty host without the fixed substring sets hideHead to "0". For example, a host
        // of example.com forces "0". finalPageSetting is the same object as
        // targetItem.pageSetting, so this also changes the stored entry.
        if (urlDomain.isNotEmpty() && !urlDomain.contains("lantavo", ignoreCase = true) && finalPageSetting != null) {
            finalPageSetting.hideHead = "0"
        }

        // 埋点: 打开小程序
        val pathForReport = targetItem.path ?: path ?: ""
        DPSDK.reportTrackEvent(
            DPSDK.TrackEvent.OPEN_MINI_APP,
            linkedMapOf<String, Any?>(
                "appId" to appId,
                "path" to pathForReport,
                "url" to finalUrl,
                "reportPageName" to targetItem.reportPageName,
                "preloadSuccess" to DPSDK.hasSuccessfulPreload(),
                "isFragment" to true
            )
        )

        return JsWebViewFragment.instance(finalUrl, finalPageSetting, appId, headTitle, targetItem.reportPageName)
    }

    // 根据路径打开页面
    fun open(context: Context?, path: String? = null) {
        if (!DPSDK.isInitialized()) {
            val msg = "DPSDK is not initialized before open"
            DPSDK.reportGlobalError("SDK_NOT_INITIALIZED", msg)
            return
        }
        // Captured before the config lookup. It feeds the cost figures in the trace messages and
        // is also handed to JsWebViewActivity.start.
        val openStartTimeMs = System.currentTimeMillis()
        logOpenTraceDebug("open start, appId=$appId, path=$path, start=$openStartTimeMs")
        // 1. 获取该 appId 对应的完整配置
        val config = JsWebConfigUtils.getConfig(appId)
        if (config == null) {
            val msg = "DPApp open config is null for appId: $appId"
            MiniLogUtils.outerLog(msg)
            DPSDK.reportGlobalError("APP_CONFIG_NOT_FOUND", msg)
            return
        }
        logOpenTraceDebug(
            "open config ready, appId=$appId, cost=${System.currentTimeMillis() - openStartTimeMs}ms"
        )

        val configUrl = config.url ?: run {
            val msg = "DPApp open configUrl is null for appId: $appId"
            MiniLogUtils.outerLog(msg)
            DPSDK.reportGlobalError("CONFIG_NOT_LOADED", msg)
            return
        }

        // 2. 定位目标页面配置
        val targetItem =
            if (path.isNullOrEmpty()) {
                // 查找首页 (isHomePage = true)
                config.pathList?.find { it.isHomePage == true }
            } else {
                config.pathList?.find { it.path == path }
            }
        if (targetItem == null) {
            val msg = "DPApp open targetItem is null for path: $path"
            MiniLogUtils.outerLog(msg)
            DPSDK.reportGlobalError("PAGE_NOT_FOUND", msg)
            return
        }
        logOpenTraceDebug(
            "open targetItem ready, appId=$appId, targetPath=${targetItem.path}, cost=${System.currentTimeMillis() - openStartTimeMs}ms"
        )

        // 3. 构建最终 URL：拼接 path 和 params
        val defaultParams = JsWebConfigUtils.getConfig(appId)?.defaultParams
        val finalUrl = buildUrl(configUrl, targetItem.path, targetItem.params, defaultParams)
        logOpenTraceDebug(
            "open finalUrl ready, appId=$appId, url=$finalUrl, cost=${System.currentTimeMillis() - openStartTimeMs}ms"
        )

        // 4. 处理个性化配置：合并全局配置与单页配置
        val globalPageSetting = config.pageSetting

        // Same merge as getFragmentPage: page keys overwrite global keys, and a null mapToObject
        // result keeps the page setting as it was.
        if (targetItem.pageSetting == null) {
            // 如果单页配置为空，使用全局配置；全局配置也为空时使用默认配置
            targetItem.pageSetting = globalPageSetting ?: JsHandlerConfigEntity()
        } else if (globalPageSetting != null) {
            val totalMap = mutableMapOf<String, Any>()
            val globalPageSettingMap = JsonUtil.objectToMap(globalPageSetting)
            globalPageSettingMap?.let { totalMap.putAll(it) }
            val pageSettingMap = JsonUtil.objectToMap(targetItem.pageSetting)
            pageSettingMap?.let { totalMap.putAll(it) }
            JsonUtil.mapToObject(totalMap, JsHandlerConfigEntity::class.java)?.let {
                targetItem.pageSetting = it
            }
        }
        //处理headTitle
        var headTitle: String? = null
        if (targetItem.pageSetting != null) {
            val pageName = targetItem.pageName
            if (pageName != null) {
                try {
                    val jsonObject = JsonUtil.parseObject(pageName)
                    if (jsonObject != null && jsonObject.has(DPSDK.getDPSdkConfig().language)) {
                        headTitle = jsonObject.getString(DPSDK.getDPSdkConfig().language)
                    }
                    // if no language title, fallback to title en
                    if (headTitle.isNullOrEmpty()) {
                        // 尝试获取英文标题
                        if (jsonObject != null && jsonObject.has("en-US")) {
                            headTitle = jsonObject.getString("en-US")
                        }
                    }
                } catch (e: Exception) {

                }
            }
        }

        // if url domain is not lantavo then force hideHead to "0"
        val finalPageSetting = targetItem.pageSetting
        val urlDomain = finalUrl.toUrlOrNull()?.host ?: ""
        // Same host rule as getFragmentPage. Only a non-empty host without "lantavo"
        // (case-insensitive) forces hideHead to "0".
        if (urlDomain.isNotEmpty() && !urlDomain.contains("lantavo", ignoreCase = true) && finalPageSetting != null) {
            finalPageSetting.hideHead = "0"
        }
        logOpenTraceDebug(
            "open finalPageSetting ready, appId=$appId, url=$finalUrl, cost=${System.currentTimeMillis() - openStartTimeMs}ms"
        )

        // 埋点: 打开小程序
        val pathForReport = targetItem.path ?: path ?: ""
        // Same payload as in getFragmentPage, except that isFragment is false here.
        DPSDK.reportTrackEvent(
            DPSDK.TrackEvent.OPEN_MINI_APP,
            linkedMapOf<String, Any?>(
                "appId" to appId,
                "path" to pathForReport,
                "url" to finalUrl,
                "reportPageName" to targetItem.reportPageName,
                "preloadSuccess" to DPSDK.hasSuccessfulPreload(),
                "isFragment" to false
            )
        )

        // 5. 启动容器
        JsWebViewActivity.start(
            context, finalUrl, finalPageSetting, appId, headTitle, targetItem.reportPageName,
            openStartTimeMs
        )
        logOpenTraceDebug(
            "open startActivity called, appId=$appId, cost=${System.currentTimeMillis() - openStartTimeMs}ms"
        )
    }

    /**
     * 辅助方法：安全地拼接 URL 路径和查询参数
     */
    private fun buildUrl(
        baseUrl: String,
        path: String?,
        params: List<String>?,
        defaultParams: String? = null
    ): String {
        // 处理基础路径拼接
        val cleanBase = baseUrl.removeSuffix("/")
        val cleanEndpoint = path?.removePrefix("/")
        val pathUrl = if (cleanEndpoint.isNullOrEmpty()) {
            cleanBase
        } else {
            "$cleanBase/$cleanEndpoint"
        }

        //  过滤并拼接 Query 参数
        val queryParams = linkedMapOf<String, String>()
        // A non-empty params list acts as an allow-list over the default params. For example,
        // params ["pro_code","productCode"] with defaults {"pro_code":"A1","x":"2"} gives
        // pro_code=A1 and productCode=A1, while x is dropped.
        if (!params.isNullOrEmpty()) {
            val allowedKeys = params.toSet()
            parseDefaultParams(defaultParams)?.forEach { (key, value) ->
                if (allowedKeys.contains(key)) {
                    queryParams[key] = value
                }
                // pro_code 同时映射为 productCode
                if (key == "pro_code" && allowedKeys.contains("productCode")) {
                    // This copy depends only on productCode being allowed. pro_code itself does
                    // not need to be in the list.
                    queryParams["productCode"] = value
                }
            }
        } else {
            // 没有参数配置时，默认透传全部
            parseDefaultParams(defaultParams)?.forEach { (key, value) ->
                queryParams[key] = value
            }
        }

        // 业务方动态参数（优先级更高）
        getDPAppConfig().extraUrlParams?.forEach { (key, value) ->
            queryParams[key] = value
        }

        // With nothing to append, the joined path is returned with no "?" added.
        if (queryParams.isEmpty()) {
            return pathUrl
        }

        return try {
            // Entries keep insertion order: the defaults in parsed order, then any new extra keys.
            val query =
                queryParams.entries.joinToString("&") { (key, value) ->
                    "${urlEncode(key)}=${urlEncode(value)}"
                }
            val separator = if (pathUrl.contains("?")) "&" else "?"
            "$pathUrl$separator$query"
        } catch (e: Exception) {
            // On an encoding failure, the URL falls back to the path without any query.
            MiniLogUtils.outerLog("Failed to parse params: ${e.message}")
            pathUrl
        }
    }

    /**
     * Returns null for null, blank or unparsable input. Blank keys are dropped, null values become
     * "", and other values use toString, so a number 5 becomes "5".
     */
    private fun parseDefaultParams(defaultParams: String?): Map<String, String>? {
        if (defaultParams.isNullOrBlank()) {
            return null
        }
        return try {
            val paramsObj = JsonUtil.parseObject(defaultParams)
            JsonUtil.getInnerMap(paramsObj)?.mapNotNull { (key, value) ->
                if (key.isBlank()) {
                    null
                } else {
                    key to (value?.toString().orEmpty())
                }
            }?.toMap()
        } catch (e: Exception) {
            MiniLogUtils.outerLog("Failed to parse defaultParams: ${e.message}")
            null
        }
    }

    private fun urlEncode(text: String): String {
        // URLEncoder applies form encoding, so a space becomes "+" and "&" becomes "%26".
        return URLEncoder.encode(text, StandardCharsets.UTF_8.name())
    }

    /**
     * 直接打开URL，不使用配置
     */
    fun getFragmentPage(
        url: String? = null,
        config: JsHandlerConfigEntity? = null,
        headTitle: String? = null
    ): Fragment {
        // Skips the SDK check, the config lookup, URL building and tracking. The given url and
        // settings are used as they are, with no reportPageName.
        return JsWebViewFragment.instance(url, config, appId, headTitle)
    }

    /**
     * Opens the given URL directly, with no SDK initialization check and no config lookup. The
     * tracking payload has an empty path and no isFragment key.
     */
    fun open(
        context: Context?,
        url: String?,
        config: JsHandlerConfigEntity? = null,
        headTitle: String? = null,
        reportPageName: String? = null
    ) {
        // 埋点: 打开小程序
        DPSDK.reportTrackEvent(
            DPSDK.TrackEvent.OPEN_MINI_APP,
            linkedMapOf<String, Any?>(
                "appId" to appId,
                "path" to "",
                "url" to url,
                "reportPageName" to reportPageName,
                "preloadSuccess" to DPSDK.hasSuccessfulPreload()
            )
        )
        // Unlike the path-based open, no start time is passed to the activity.
        JsWebViewActivity.start(context, url, config, appId, headTitle, reportPageName)
    }

    fun getDPAppConfig(): DPAppConfig {
        return dpAppConfig
    }

    /**
     * Replaces the whole config rather than merging it. It returns this so calls can be chained.
     */
    fun setDPAppConfig(dpAppConfig: DPAppConfig): DPApp {
        this.dpAppConfig = dpAppConfig
        return this
    }

    /**
     * 获取当前DPApp所有的页面信息
     */
    fun getDPAppAllPageInfo(): List<JsPathEntity> {
        // A new list is returned, so adding or removing items does not touch the config's
        // pathList. The JsPathEntity elements are the same objects, though, so changing them does
        // change the config. A missing config or pathList gives an empty list.
        val pageInfos = ArrayList<JsPathEntity>()
        JsWebConfigUtils.getConfig(appId)?.pathList?.let {
            pageInfos.addAll(it)
        }
        return pageInfos
    }

    fun setUrlChangeListener(listener: ((FragmentActivity, URL) -> Unit)? = null): DPApp {
        this.urlChangeListener = listener
        return this
    }

    /**
     * 设置自定义事件监听器
     */
    fun setCustomEventListener(listener: ((FragmentActivity, String, JsCustomEventMsgEntity, CallBackFunction?) -> Unit)? = null): DPApp {
        // Passing null or calling with no argument has the same effect as
        // removeCustomEventListener.
        this.customEventListener = listener
        return this
    }

    /**
     * 移除自定义事件监听器
     */
    fun removeCustomEventListener(): DPApp {
        this.customEventListener = null
        return this
    }

    /**
     *  处理H5传递的数据及自定义事件，交由自定义事件监听器处理
     */
    fun handleH5Data(
        activity: FragmentActivity,
        data: String,
        jsCustomEventMsgEntity: JsCustomEventMsgEntity,
        function: CallBackFunction?
    ) {
        // With no listener set, the event is dropped and the callback is never invoked.
        customEventListener?.invoke(activity, data, jsCustomEventMsgEntity, function)
    }

    /**
     * Accepts null, which clears the listener just as removeDPAppLifecycleListener does.
     */
    fun setDPAppLifecycleListener(listener: DPAppLifecycleListener?): DPApp {
        this.dpAppLifecycleListener = listener
        return this
    }

    fun getDPAppLifecycleListener(): DPAppLifecycleListener? {
        return dpAppLifecycleListener
    }

    fun removeDPAppLifecycleListener(): DPApp {
        this.dpAppLifecycleListener = null
        return this
    }

    /**
     * 设置返回键拦截监听器
     */
    fun setNavigationBackInterceptListener(listener: NavigationBackInterceptListener): DPApp {
        // Replaces any previous interceptor, since only one is held per DPApp.
        this.navigationBackInterceptListener = listener
        return this
    }

    /**
     * 移除返回键拦截监听器
     */
    fun removeNavigationBackInterceptListener(): DPApp {
        this.navigationBackInterceptListener = null
        return this
    }

    /**
     * 设置安全对话框监听器
     */
    fun setSecurityDialogListener(listener: SecurityDialogListener): DPApp {
        // Replaces any previous listener, since only one is held per DPApp.
        this.securityDialogListener = listener
        return this
    }

    /**
     * 移除安全对话框监听器
     */
    fun removeSecurityDialogListener(): DPApp {
        this.securityDialogListener = null
        return this
    }

    fun setTitleStyle(typeface: Typeface, fontSizeSp: Float? = null): DPApp {
        this.titleTypeface = typeface
        // A null fontSizeSp clears any size set by an earlier call, even though the typeface is
        // always replaced.
        this.titleTextSizeSp = fontSizeSp
        return this
    }

}
