/*
 * Mutable holder for a custom event's app id, action, type and payload.
 */
package com.lantavo.spark.dpweb.entity

data class JsCustomEventMsgEntity(
    var appId: String? = null,
    var action: String? = null,
    var eventType: String? = null,
    var payload: String? = null
)
