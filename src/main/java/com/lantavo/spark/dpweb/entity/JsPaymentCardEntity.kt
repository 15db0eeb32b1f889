/*
 * Holds one payment card's brand, remark, expiry month and year, id, last4, product id and token;
 * every field is nullable and defaults to null or false.
 */
package com.lantavo.spark.dpweb.entity

data class JsPaymentCardEntity(
    val cardBrand: String? = null,
    val cardRemark: String? = null,
    val defaultCard: Boolean? = false,
    val expired: Boolean? = false,
    val expiryMonth: String? = null,
    val expiryYear: String? = null,
    val id: String? = null,
    val last4: String? = null,
    val productId: String? = null,
    val token: String? = null
)
