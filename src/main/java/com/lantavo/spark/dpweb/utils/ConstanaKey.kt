/*
 * Keeps the string key names for config, start time, report page name, URL, title and app id in
 * one shared place.
 */
package com.lantavo.spark.dpweb.utils

/**
 * 通用常量
 */
object ConstanaKey {

    //js配置
    const val BUNDLE_KEY_CONFIG = "bundle_key_config"

    //页面打开的起始时间（毫秒）
    const val OPEN_START_TIME_MS = "openStartTimeMs"

    //埋点画面名称
    const val REPORT_PAGE_NAME = "reportPageName"

    //页面地址
    const val URL = "url"

    const val TITLE = "title"

    const val APP_ID = "appId"
}
