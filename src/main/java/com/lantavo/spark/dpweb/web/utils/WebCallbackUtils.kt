/*
 * Builds JSON reply strings for web callbacks, each holding a statusCode and either error fields
 * or a data payload, serialized through JsonUtil. Every builder catches any Exception thrown while
 * building or serializing and returns null instead, so callers must handle a null string.
 */
package com.lantavo.spark.dpweb.web.utils

import com.lantavo.spark.dpweb.utils.JsonUtil

internal object WebCallbackUtils {

    /**
     * The errCode and msg keys are always written, even when null; they default to empty strings.
     */
    fun createErrorJson(statusCode: Int, errCode: String? = "", msg: String? = ""): String? {
        return try {
            val response = mutableMapOf<String, Any?>().apply {
                put("statusCode", statusCode)
                put("errCode", errCode)
                put("msg", msg)
            }
            JsonUtil.toJson(response)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * When map is null the data key is left out entirely rather than written as null.
     */
    fun createJson(statusCode: Int, map: Map<String, Any>? = null): String? {
        return try {
            val response = mutableMapOf<String, Any?>().apply {
                put("statusCode", statusCode)
                if (map != null) {
                    put("data", map)
                }
            }
            JsonUtil.toJson(response)
        } catch (e: Exception) {
            null
        }
    }

    // 可能有其他不是map格式
    fun createJson(statusCode: Int, any: Any?): String? {
        // Has the same shape as the map overload, but any non-null value, such as a list or a
        // string, goes under data unchanged.
        return try {
            val response = mutableMapOf<String, Any?>().apply {
                put("statusCode", statusCode)
                if (any != null) {
                    put("data", any)
                }
            }
            JsonUtil.toJson(response)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 创建系统信息的 JSON 字符串
     * @param statusCode 状态码
     * @param appVersion App版本号
     * @param plat 平台
     * @param systemVersion 操作系统版本号
     * @param language 语言
     * @param deviceId 设备 Id
     * @param timeZone 时区
     * @param brandModel 手机型号
     * @param requestHost 请求域名
     * @return JSON 字符串，失败返回 null
     */
    fun createSystemJson(
        statusCode: Int,
        appVersion: String,
        plat: String,
        systemVersion: String,
        language: String,
        deviceId: String,
        timeZone: String,
        brandModel: String,
        requestHost: String
    ): String? {
        return try {
            // All eight fields are non-null strings, so data always carries eight keys.
            val data = mapOf(
                "appVersion" to appVersion,
                "plat" to plat,
                "systemVersion" to systemVersion,
                "language" to language,
                "deviceId" to deviceId,
                "timeZone" to timeZone,
                "brandModel" to brandModel,
                "requestHost" to requestHost
            )
            // Unlike createJson, data is always present here.
            val response = mapOf(
                "statusCode" to statusCode,
                "data" to data
            )
            JsonUtil.toJson(response)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 创建 canIUse 返回的 JSON 字符串
     * @param statusCode 状态码
     * @param canUse 是否可以使用
     * @return JSON 字符串，失败返回 null
     */
    fun createCanIUseJson(statusCode: Int, canUse: Int): String? {
        return try {
            // canUse is an Int, so it is written as a number, not a boolean.
            val data = mapOf("canUse" to canUse)
            val response = mapOf(
                "statusCode" to statusCode,
                "data" to data
            )
            JsonUtil.toJson(response)
        } catch (e: Exception) {
            null
        }
    }

}
