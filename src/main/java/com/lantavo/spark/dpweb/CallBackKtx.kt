/*
 * Helpers that answer a CallBackFunction with JSON: failures use code 0 with errCode and message,
 * successes use code 1 with optional data.
 */
package com.lantavo.spark.dpweb

import com.lantavo.spark.dpweb.web.utils.WebCallbackUtils

fun onFailure(function: CallBackFunction, errCode: String = "", msg: String? = "") {
    // A null msg is sent as an empty string.
    function.onCallBack(WebCallbackUtils.createErrorJson(0, errCode, msg.orEmpty()))
}

fun CallBackFunction.onSuccess(map: Map<String, Any>? = null) {
    onCallBack(WebCallbackUtils.createJson(1, map))
}
