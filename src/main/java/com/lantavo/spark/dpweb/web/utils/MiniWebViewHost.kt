package com.lantavo.spark.dpweb.web.utils

import com.lantavo.spark.dpweb.entity.JsHandlerConfigEntity

/**
 * Callbacks from the mini web view to its host
 */
interface MiniWebViewHost {

    /**
     * JS bridge is ready
     */
    fun jsbReady()

    /**
     * Get current configuration
     */
    fun getCurrentJsHandlerConfigEntity(): JsHandlerConfigEntity?

    /**
     * Push a lifecycle event to JS
     */
    fun sendLifecycleEvent(eventName: String, data: Map<String, Any?>)

    /**
     * Navigate back in the web view
     */
    fun popWebViewBack(steps: String? = null)

    /**
     * Apply new page settings
     */
    fun updatePageSetting(config: JsHandlerConfigEntity)
}
