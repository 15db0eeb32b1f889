package com.lantavo.spark.dpweb.entity

/**
 * app 对应的接口返回实体
 */
data class JsWebConfigResultEntity(

    var errorCode: String? = null,

    var msg: String? = null,

    var result: String? = null,

    var state: String? = null
)
