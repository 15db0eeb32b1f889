/*
 * Holds the fields of a handler request as nullable strings, each defaulting to null, so a caller
 * can supply any subset of them.
 */
package com.lantavo.spark.dpweb.entity

/**
 * Flag-like fields such as needLogin, closePrevPage and closeAllPrevPages are strings, not
 * booleans, and only appId cannot be reassigned after construction.
 */
data class JsHandlerEntity(
    val appId: String? = null,
    var appModule: String? = null,
    var params: String? = null,
    var needLogin: String? = null,
    var action: String? = null,
    var config: String? = null,
    var pageSetting: String? = null,
    var url: String? = null,
    var path: String? = null,
    var data: String? = null,
    var checkActionName: String? = null,
    var currentCardId: String? = null,
    var target: String? = null,
    var closePrevPage: String? = null,
    var pageName: String? = null,
    var reportPageName: String? = null,
    var steps: String? = null,
    var scope: String? = null,
    var closeAllPrevPages: String? = null
)
