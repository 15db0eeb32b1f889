/*
 * Holds an in-memory cache of per-app web config, parsed from the JSON stored by JsMmkvUtils. The
 * lookup methods fill the cache lazily through getAllConfig when it is empty, then answer from it:
 * config by app id, whether any app uses the cache, prefetch URLs, and path or host matching for a
 * URL.
 */
package com.lantavo.spark.dpweb.utils

import androidx.core.net.toUri
import com.lantavo.spark.dpweb.entity.JsWebConfigResultDetailEntity

object JsWebConfigUtils {

    /**
     * Shared by every lookup in this object and keyed by app id; getAllConfig replaces its
     * contents.
     */
    val hashMap = mutableMapOf<String, JsWebConfigResultDetailEntity>()

    /**
     * 把json转化为JsWebConfigResultDetailEntity
     */
    fun getAllConfig(onSuccess: ((Map<String, JsWebConfigResultDetailEntity>) -> Unit)? = null, onFail: ((Exception) -> Unit)? = null) {
        // The cache is cleared first, so an error partway through leaves only the entries parsed
        // so far. If nothing is stored, the cache stays empty and neither callback runs.
        hashMap.clear()
        val localJsonStr = JsMmkvUtils.getConfig()

        if (!localJsonStr.isNullOrEmpty()) {
            try {
                JsonUtil.parseObject(localJsonStr)?.let { jsonObject ->
                    jsonObject.keys()?.run {
                        while (hasNext()) {
                            val key = next()
                            // Each top-level value is itself a JSON string that is parsed into an
                            // entity; empty values or ones that fail to parse are skipped.
                            val value = jsonObject.getString(key)
                            if (!value.isNullOrEmpty()) {
                                JsonUtil.parseObject(value, JsWebConfigResultDetailEntity::class.java)
                                    ?.let { config ->
                                        hashMap[key] = config
                                    }
                            }
                        }
                    }
                }
                // The callback receives the live cache itself, so later reloads change what it
                // sees.
                onSuccess?.invoke(hashMap)
            }catch (e: Exception){
                onFail?.invoke(e)
                MiniLogUtils.outerLog("getAllConfig exception: ${e.message}")
            }
        }
    }

    /**
     * 是否有小程序配有useCache
     */
    fun haveMiniAppUseCache(): Boolean {
        if (hashMap.isEmpty()) {
            // With no stored config the map stays empty, so each call parses the store again.
            getAllConfig()
        }
        hashMap.forEach { (_, config) ->
            if (config.useCache == true) {
                return true
            }
        }
        return false
    }

    /**
     * 根据appID获取配置
     */
    fun getConfig(appId: String): JsWebConfigResultDetailEntity? {
        if (hashMap.isEmpty()) {
            getAllConfig()
        }
        return hashMap[appId]
    }

    /**
     *获取所有配有useCache的预加载data
     */
    fun getAllPreLoadList(): List<String> {
        if (hashMap.isEmpty()) {
            getAllConfig()
        }
        // A set drops URLs that several apps list more than once; order follows insertion.
        val list = mutableSetOf<String>()
        hashMap.forEach { (_, config) ->
            if (config.useCache == true) {
                config.prefetchUrls?.let { prefetchUrls ->
                    prefetchUrls.forEach {
                        list.add(it)
                    }
                }
            }
        }
        return list.toList()
    }

    /**
     * 根据链接获取path,如果能从配置中获取到path，使用小程序加载
     */
    fun findPathByUrl(appId: String, targetUrl: String): String? {
        val targetPath = targetUrl.getLastPathSegment()
        val config = getConfig(appId)
        val pathList = config?.pathList
        // The returned path equals targetPath; null means no config or no exact match.
        return pathList?.firstOrNull { it.path == targetPath }?.path
    }

    /**
     * 根据链接获取host是否是配置的域名
     */
    fun isInMiniConfig(appId: String, targetUrl: String): Boolean {
        val host = targetUrl.toUri().host ?: ""
        val config = getConfig(appId)
        // An empty or missing host always gives false, even if a config exists.
        return host.isNotEmpty() && (config?.url?.contains(host) == true)
    }
}
