/*
 * Per-call page options built through Builder: optional extra URL parameters and a theme color
 * resource. setExtraUrlParams and addUrlParam both write into one map that is created on first
 * use, and a repeated key overwrites the earlier value. With no theme color set, build() takes the
 * color from DPSDK.getDPSdkConfig() at that moment.
 */
package com.lantavo.spark.dpweb.web.dpapp

import androidx.annotation.ColorRes
import com.lantavo.spark.dpweb.web.DPSDK

/**
 * Per-call page config.
 */
class DPAppConfig private constructor(
     val extraUrlParams: Map<String, String>?,
     val themeColor: Int
) {

    class Builder {
        private var extraUrlParams: HashMap<String, String>? = null
        private var themeColor: Int? = null

        fun setThemeColor(@ColorRes themeColor: Int?) = apply {
            this.themeColor = themeColor
        }

        /**
         * Merges rather than replaces, so keys added earlier stay unless params has the same key.
         */
        fun setExtraUrlParams(params: Map<String, String>) = apply {
            if (extraUrlParams == null) {
                extraUrlParams = HashMap()
            }
            extraUrlParams?.putAll(params)
        }

        fun addUrlParam(key: String, value: String) = apply {
            if (extraUrlParams == null) {
                extraUrlParams = HashMap()
            }
            extraUrlParams?.put(key, value)
        }

        fun build() = DPAppConfig(
            extraUrlParams,
            themeColor ?: DPSDK.getDPSdkConfig().themeColor
        )
    }
}
