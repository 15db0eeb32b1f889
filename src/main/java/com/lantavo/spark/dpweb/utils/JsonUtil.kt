/*
 * Wraps one shared Gson instance behind conversion helpers. The deprecated parseObject overloads
 * all funnel into the four-argument form, which by default swallows exceptions and sends String
 * targets through Gson too. toJson and fromJson are the current entry points, and objectToMap and
 * mapToObject chain them by serializing first and then parsing the text into the target shape.
 * org.json JSONObject values bypass Gson: toJson writes them with their own toString, and
 * getInnerMap unpacks them.
 */
package com.lantavo.spark.dpweb.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.Strictness
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Type

object JsonUtil {

    /**
     * Every method here uses this instance, so the adapters and strictness apply to all parsing
     * and serializing; lenient mode also reads non-standard input such as unquoted names.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Long::class.javaPrimitiveType, LongTypeAdapter()) // 处理基本类型
        .registerTypeAdapter(String::class.java, FlexibleStringAdapter()) // 如果需要灵活的字符串转换
        .setStrictness(
            Strictness.LENIENT
        )
        .disableHtmlEscaping()
        .create()

    @Deprecated("")
    fun <T> parseObject(result: String?, clazz: Class<T>?): T? {
        return parseObject(result, clazz as Type?)
    }

    @Deprecated("")
    fun <T> parseObject(result: String?, type: Type?): T? {
        return parseObject(result, type, true)
    }

    @Deprecated("")
    fun <T> parseObject(result: String?, type: Type?, catchException: Boolean): T? {
        return parseObject(result, type, catchException, false)
    }

    @Deprecated("")
    fun <T> parseObject(
        result: String?,
        type: Type?,
        catchException: Boolean,
        stringTypeCompatible: Boolean
    ): T? {
        // With catchException true, any parse failure becomes null; with false, the exception
        // reaches the caller.
        return if (catchException) {
            try {
                convertCompatible<T>(result, type, stringTypeCompatible)
            } catch (e: Exception) {
                null
            }
        } else convertCompatible(result, type, stringTypeCompatible)
    }

    @Deprecated("")
    private fun <T> convertCompatible(
        result: String?,
        type: Type?,
        stringTypeCompatible: Boolean
    ): T? {
        // When the flag is set and the target is String, the raw text is returned untouched, so
        // "abc" comes back as "abc" without passing through Gson.
        return if (stringTypeCompatible && type == String::class.java) result as T else gson.fromJson(
            result,
            type
        )
    }

    @Deprecated("使用{@link #toJson(Object)}，与gson保持一致")
    fun toJSONString(value: Any?): String? {
        return toJson(value)
    }

    fun toJson(value: Any?): String? {
        return try {
            // Any failure, from either branch, yields null instead of throwing.
            if (value is JSONObject) {
                value.toString()
            } else gson.toJson(value)
        } catch (e: Exception) {
            null
        }
    }

    fun <T> fromJson(result: String?, type: Type?, catchException: Boolean): T? {
        return if (catchException) {
            try {
                gson.fromJson(result, type)
            } catch (e: Exception) {
                null
            }
        } else gson.fromJson(result, type)
    }

    fun getInnerMap(jsonObject: JSONObject?): LinkedHashMap<String, Any?>? {
        if (jsonObject == null) {
            return null
        }
        val innerMap: LinkedHashMap<String, Any?> = LinkedHashMap()
        val it = jsonObject.keys()
        while (it.hasNext()) {
            val key = it.next()
            var value: Any? = null
            try {
                // A lookup that throws JSONException is stored as a null entry instead of aborting
                // the loop, and LinkedHashMap keeps the keys in iteration order.
                value = jsonObject[key]
            } catch (e: JSONException) {
            }
            innerMap[key] = value
        }
        return innerMap
    }

    fun parseObject(value: String?): JSONObject? {
        return try {
            JSONObject(value)
        } catch (e: Exception) {
            null
        }
    }

    // 将任意对象转换为Map<String, Any>
    fun objectToMap(obj: Any?): Map<String, Any>? {
        if (obj == null) {
            return null
        }
        return try {
            val json = toJson(obj)
            val type = object : TypeToken<Map<String, Any>>() {}.type
            // Gson reads untyped numbers as Double, so a field holding 3 comes back as 3.0.
            gson.fromJson<Map<String, Any>>(json, type)
        } catch (e: Exception) {
            null
        }
    }
    fun <T> mapToObject(map: Map<String, Any?>?, clazz: Class<T>): T? {
        if (map == null) {
            return null
        }
        return try {
            val json = toJson(map)
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
    }
}
