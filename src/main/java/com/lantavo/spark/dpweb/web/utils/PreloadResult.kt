/*
 * Holds per-URL preload outcomes; success depends only on failedUrls being empty, whatever the
 * interruption flag says.
 */
package com.lantavo.spark.dpweb.web.utils

/**
 * 预加载结果
 */
data class PreloadResult(
    val successUrls: Set<String>,
    val failedUrls: Set<String>,
    val interruptedByLifecycle: Boolean = false,
) {
    val isSuccess: Boolean get() = failedUrls.isEmpty()
}
