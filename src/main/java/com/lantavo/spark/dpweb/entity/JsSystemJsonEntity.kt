package com.lantavo.spark.dpweb.entity

/**
 * js返回数据
 */
data class JsSystemJsonEntity(
    var appVersion: String? = null,
    var plat: String? = null,
    var systemVersion: String? = null,
    var language: String? = null,
    var deviceId: String? = null,
    var timeZone: String? = null,
    var brandModel: String? = null,
    var requestHost: String? = null
)
