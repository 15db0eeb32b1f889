/*
 * Error codes kept as plain strings, each value spelled the same as its constant name, so they can
 * be compared or passed on as text without mapping.
 */
package com.lantavo.spark.dpweb.web

object DPSDKErrorCode {
    const val SDK_NOT_INITIALIZED = "SDK_NOT_INITIALIZED"
    const val CONFIG_NOT_LOADED = "CONFIG_NOT_LOADED"
    const val MISSING_URL = "MISSING_URL"
    const val INVALID_APP_ID = "INVALID_APP_ID"
    const val PAGE_NOT_FOUND = "PAGE_NOT_FOUND"
    const val NETWORK_ERROR = "NETWORK_ERROR"
    const val REQUEST_TIMEOUT = "REQUEST_TIMEOUT"
    const val SERVER_ERROR = "SERVER_ERROR"
    const val RESPONSE_PARSE_FAILED = "RESPONSE_PARSE_FAILED"
    const val AUTH_CODE_UNAVAILABLE = "AUTH_CODE_UNAVAILABLE"
    const val APP_CONFIG_NOT_FOUND = "APP_CONFIG_NOT_FOUND"
    const val ENDPOINT_URL_NOT_SET = "ENDPOINT_URL_NOT_SET"
}
