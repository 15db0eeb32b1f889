/*
 * Describes one page path with all fields nullable and null by default: isHomePage is a Boolean,
 * params a list of strings, and pageSetting a nested JsHandlerConfigEntity.
 */
package com.lantavo.spark.dpweb.entity

data class JsPathEntity(
    var description: String? = null,
    var isHomePage: Boolean? = null,
    var pageName: String? = null,
    var pageSetting: JsHandlerConfigEntity? = null,
    var params: List<String>? = null,
    var path: String? = null,
    var injectStyle: String? = null,
    var reportPageName: String? = null
)
