package com.lantavo.spark.dpweb.entity

/**
 * app 对应的接口返回 detail 字段的实体
 */
data class JsWebConfigResultDetailEntity(

    /**
     * 路径列表
     */
    var pathList: List<JsPathEntity>? = null,

    /**
     * web容器需要预加载的url
     */
    var prefetchUrls: List<String>? = null,

    /**
     * 显示/隐藏进度条
     */
    var showWebviewLoadingProgress: Boolean? = null,

    /**
     * web容器默认加载的 url
     */
    var url: String? = null,

    /**
     * 数据缓存
     */
    var useCache: Boolean? = null,

    /**
     * 当前数据的版本标识
     */
    var version: String? = null,

    /**
     * 白名单
     */
    var whiteListedUrls: List<String>? = null,

    /**
     * 页面设置
     */
    var pageSetting: JsHandlerConfigEntity? = null,

    /**
     * webview 通用js/css
     */
    var injectStyle: String? = null,

    /**
     * webview 通用参数
     */
    var defaultParams: String? = null
)
