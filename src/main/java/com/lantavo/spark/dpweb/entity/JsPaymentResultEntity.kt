package com.lantavo.spark.dpweb.entity

/**
 * @description: js结果返回
 */
data class JsPaymentResultEntity(
    val paySuccess: Boolean? = null,
    val paymentId: String? = null,
    val paymentStatus: String? = null
)
