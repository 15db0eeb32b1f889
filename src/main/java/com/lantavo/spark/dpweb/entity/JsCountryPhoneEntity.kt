/*
 * Data holder for one country phone entry; every field is nullable and defaults to null.
 */
package com.lantavo.spark.dpweb.entity

data class JsCountryPhoneEntity(
    val id: Int? = null,
    val ios2: String? = null,
    val language: String? = null,
    val name: String? = null,
    val position: Int? = null,
    val regionalFlag: String? = null,
    val telabbr: String? = null,
    val valid: Boolean? = null
)
