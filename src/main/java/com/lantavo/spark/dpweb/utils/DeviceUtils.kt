package com.lantavo.spark.dpweb.utils

import java.util.UUID

object DeviceUtils {

    /**
     * A random id made once and kept in the SDK's store, so it stays the same across starts.
     */
    @Synchronized
    fun getUniqueDeviceId(): String {
        JsMmkvUtils.getUuid()?.takeIf { it.isNotEmpty() }?.let { return it }
        val id = UUID.randomUUID().toString()
        JsMmkvUtils.saveUuid(id)
        return id
    }
}
