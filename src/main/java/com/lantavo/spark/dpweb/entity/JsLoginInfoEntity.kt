/*
 * Groups an authorization string, dpId and user info, each optional and null by default.
 */
package com.lantavo.spark.dpweb.entity

data class JsLoginInfoEntity(
    val authorization: String? = null,
    val dpId: String? = null,
    val userInfo: JsUserInfoEntity? = null
)
