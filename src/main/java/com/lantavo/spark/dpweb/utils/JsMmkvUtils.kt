/*
 * Stores web SDK data in one multi-process MMKV instance under the app's files directory. It holds
 * the JS config, per-app config versions, versioned HTML templates and a UUID. init must run
 * before any other call. The private encode and decode helpers turn failures into false or null.
 * Saving a template deletes every other stored version of that app and name.
 */
package com.lantavo.spark.dpweb.utils

import android.content.Context
import com.tencent.mmkv.MMKV

object JsMmkvUtils {

    fun init(context: Context) {
        // The storage root is files/webSdk/mmkv, so this data sits apart from any default MMKV
        // storage.
        MMKV.initialize(context, context.filesDir.absolutePath + "/webSdk/mmkv")
    }

    fun defaultMMKV(): MMKV {
        // Multi-process mode lets other processes of the app see the same file.
        return MMKV.mmkvWithID("webSdk", MMKV.MULTI_PROCESS_MODE, "webSdk")
    }

    private fun encode(key: String, data: String): Boolean {
        try {
           return defaultMMKV().encode(key, data)
        }catch (_: Exception){}
        return false
    }

    private fun decodeString(key: String):String? {
        try {
           return defaultMMKV().decodeString(key)
        }catch (_: Exception){}
        return null
    }

    fun saveConfig(data: String) {
        encode(Key.JS_CONFIG, data)
    }

    fun getConfig(): String? {
        return decodeString(Key.JS_CONFIG)
    }

    fun saveConfigVersion(appId: String, version: String) {
        // One version per app id: app "a1" is stored under "config_version_a1".
        encode("${Key.CONFIG_VERSION}_${appId}", version)
    }

    fun getConfigVersion(appId: String): String? {
        return decodeString("${Key.CONFIG_VERSION}_${appId}")
    }

    fun saveHtmlContent(appId: String,name: String, version: String,content: String) {
        // For example, appId "a1", name "index" and version "3" give the key "a1_index_3".
        val key = "${appId}_${name}_${version}"
        val isSucceed = encode(key, content)
        if (isSucceed) {
            // Old versions are pruned only after the new content has been written, so a failed
            // write keeps the previous template.
            removeOldTemplateVersions(appId,name, key)
        }
    }

    fun getHtmlContent(appId: String,name: String, version: String): String? {
        val key = "${appId}_${name}_${version}"
        return decodeString(key)
    }

    fun saveUuid(data: String) {
        encode(Key.UUID, data)
    }

    fun getUuid(): String? {
        return decodeString(Key.UUID)
    }

    private fun removeOldTemplateVersions(appId: String,name: String, keepKey: String) {
        try {
            val mmkvInstance: MMKV = defaultMMKV()
            val keyPrefix = "${appId}_${name}_"
            // allKeys can return null, and then nothing is removed.
            mmkvInstance.allKeys()?.let { keys ->
                keys.forEach { key ->
                    if (key.startsWith(keyPrefix) && key != keepKey) {
                        mmkvInstance.removeValueForKey(key)
                    }
                }
            }
        }catch (_: Exception){}
    }

    object Key {

        const val JS_CONFIG = "js_config"
        const val CONFIG_VERSION = "config_version"
        const val UUID = "UUID"
    }
}
