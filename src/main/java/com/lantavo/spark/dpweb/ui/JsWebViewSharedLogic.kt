/*
 * Stateless helpers shared by the activity and fragment. They validate appIds, append a language
 * query parameter, and build JavaScript source strings for a page. The CSS script depends on the
 * JsWebConfigUtils config looked up by appId. The two performance scripts are fixed, and each
 * returns a JSON string built from the page's Performance API.
 */
package com.lantavo.spark.dpweb.ui

import com.lantavo.spark.dpweb.utils.JsWebConfigUtils
import com.lantavo.spark.dpweb.utils.PentestUtils
import org.json.JSONObject

/**
 * Activity/Fragment 共用的“页面级辅助逻辑”。
 */
object JsWebViewSharedLogic {

    /**
     * 清洗 appId：
     * - 先做 trim
     * - 通过 PentestUtils.fixTraversal 处理路径遍历字符（../）。
     * - 最终通过正则做二次校验，避免将非法字符透传到业务逻辑中。
     */
    fun sanitizeAppId(raw: String?): String? {
        // A null input becomes an empty string, which then fails the regex and yields null.
        val trimmed = raw?.trim().orEmpty()
        val normalized = PentestUtils.fixTraversal(trimmed)
        // The whole result must be 1 to 64 letters, digits, dots, underscores or hyphens. So
        // "app.v2" passes, while "a/b" or a 65-character id yields null.
        return if (normalized.matches(Regex("^[A-Za-z0-9._-]{1,64}$"))) normalized else null
    }

    /**
     * 为 URL 补 language 参数。
     *
     * 规则：
     * - 已包含 `language=`（忽略大小写）则不再追加
     * - URL 中已存在 `?` 则使用 `&` 追加，否则使用 `?` 追加
     */
    fun addLanguageParameterIfNeeded(url: String?, language: String?): String? {
        // A null or empty url or language returns url unchanged, including a null url.
        if (url.isNullOrEmpty() || language.isNullOrEmpty()) return url

        // 避免重复添加 language 参数（不区分大小写）
        if (url.contains("language=", ignoreCase = true)) return url

        // 检查 URL 是否已有查询参数
        val separator = if (url.contains("?")) "&" else "?"
        return "$url${separator}language=$language"
    }

    /**
     * 打开耗时日志：当前为空实现。
     */
    fun logOpenTrace(appId: String?, openStartTimeMs: Long, stage: String) {
        // no-op
    }

    /**
     * 构建注入 CSS 的 JS。
     */
    fun buildInjectCssJs(appId: String?, currentUrl: String?): String? {
        // Without an appId there is no config lookup and no script.
        if (appId.isNullOrEmpty()) return null
        // The app-level injectStyle is the default, and a matching path may override it below.
        var jsString = JsWebConfigUtils.getConfig(appId)?.injectStyle

        // Each path that is a substring of currentUrl and has a non-empty injectStyle replaces the
        // current style. When several paths match, the last one in pathList wins, and styles are
        // replaced, not combined.
        JsWebConfigUtils.getConfig(appId)?.pathList?.forEach { pathConfig ->
            val pathName = pathConfig.path
            if (!pathName.isNullOrEmpty() && currentUrl != null && currentUrl.contains(pathName)) {
                if (!pathConfig.injectStyle.isNullOrEmpty()) {
                    jsString = pathConfig.injectStyle
                }
            }
        }

        // If neither the app nor a matching path supplies a style, there is nothing to inject.
        if (jsString.isNullOrEmpty()) return null
        // JSONObject.quote turns the CSS into an escaped JS string literal, so quotes or newlines
        // in it do not break the script. The new style element is appended to document.head.
        return "(function() {" +
                "  var style = document.createElement('style');" +
                "  style.type = 'text/css';" +
                "  style.innerHTML = ${JSONObject.quote(jsString)};" +
                "  document.head.appendChild(style);" +
                "})();"
    }

    /**
     * Script returning a JSON string with the page's first contentful paint: supported, reason,
     * fcp, firstPaint, fcpEpoch, readyState, paintsCount, domContentLoaded, loadEventEnd.
     */
    fun buildPerformanceFcpJs(): String = "(function(){" +
            "var p=window.performance;" +
            "if(!p||!p.getEntriesByType){return JSON.stringify({supported:false,reason:'no_performance_api'});}" +
            "var paints=p.getEntriesByType('paint')||[];var fcp=-1,fp=-1;" +
            "for(var i=0;i<paints.length;i++){if(paints[i].name==='first-contentful-paint'){fcp=paints[i].startTime;}" +
            "if(paints[i].name==='first-paint'){fp=paints[i].startTime;}}" +
            "var nav=(p.getEntriesByType('navigation')||[])[0];var origin=p.timeOrigin||(p.timing&&p.timing.navigationStart)||0;" +
            "return JSON.stringify({supported:true,reason:fcp<0?'fcp_not_ready':'',fcp:fcp,firstPaint:fp," +
            "fcpEpoch:fcp>=0&&origin>0?origin+fcp:-1,readyState:document.readyState,paintsCount:paints.length," +
            "domContentLoaded:nav?nav.domContentLoadedEventEnd:-1,loadEventEnd:nav?nav.loadEventEnd:-1});" +
            "})();"

    /**
     * Script returning a JSON string with the page's script resources: supported, reason,
     * resourceCount, scriptCount and entries (name, startTime, duration, responseEnd,
     * initiatorType, transferSize, encodedBodySize, decodedBodySize, nextHopProtocol).
     */
    fun buildPerformanceJsResourceJs(): String = "(function(){" +
            "var p=window.performance;" +
            "if(!p||!p.getEntriesByType){return JSON.stringify({supported:false,reason:'no_performance_api'});}" +
            "var all=p.getEntriesByType('resource')||[];var entries=[];" +
            "for(var i=0;i<all.length;i++){var e=all[i];" +
            "if(e.initiatorType==='script'||/\\.js(\\?|#|$)/.test(e.name)){" +
            "entries.push({name:e.name,startTime:e.startTime,duration:e.duration,responseEnd:e.responseEnd," +
            "initiatorType:e.initiatorType,transferSize:e.transferSize==null?-1:e.transferSize," +
            "encodedBodySize:e.encodedBodySize==null?-1:e.encodedBodySize," +
            "decodedBodySize:e.decodedBodySize==null?-1:e.decodedBodySize,nextHopProtocol:e.nextHopProtocol||''});}}" +
            "return JSON.stringify({supported:true,reason:'',resourceCount:all.length,scriptCount:entries.length,entries:entries});" +
            "})();"
}
