/*
 * Builds the JSON documents the SDK reads as stored config. page() makes one pathList entry, and
 * appConfig() wraps entries with the url, version, cache flag, prefetch list and allowed hosts.
 * document() nests each config as a string under its app id, which is the string storeConfig
 * saves.
 */
package com.lantavo.spark.dpweb

import org.json.JSONArray
import org.json.JSONObject

/**
 * Config documents in the shape the config server's result holds: app id -> the app's config as
 * a JSON string.
 */
object TestConfigs {

    const val APP_ID = "app1"
    const val BASE_URL = "https://m.example.com/app"

    /**
     * useCache is true only when there are prefetch URLs; each optional field left null is left
     * out of the object.
     */
    fun appConfig(
        url: String = BASE_URL,
        prefetchUrls: List<String> = emptyList(),
        defaultParams: String? = null,
        pageSetting: JSONObject? = null,
        injectStyle: String? = null,
        whiteListedUrls: List<String> = listOf("m.example.com"),
        paths: List<JSONObject> = listOf(page("home", isHomePage = true, title = "Home")),
        version: String = "1",
    ): JSONObject = JSONObject()
        .put("url", url)
        .put("version", version)
        .put("useCache", prefetchUrls.isNotEmpty())
        .put("prefetchUrls", JSONArray(prefetchUrls))
        .put("whiteListedUrls", JSONArray(whiteListedUrls))
        .put("pathList", JSONArray(paths))
        .apply {
            defaultParams?.let { put("defaultParams", it) }
            pageSetting?.let { put("pageSetting", it) }
            injectStyle?.let { put("injectStyle", it) }
        }

    fun page(
        path: String,
        isHomePage: Boolean = false,
        title: String? = null,
        titles: Map<String, String>? = null,
        params: List<String>? = null,
        pageSetting: JSONObject? = null,
        reportPageName: String? = null,
    ): JSONObject = JSONObject()
        .put("path", path)
        .put("isHomePage", isHomePage)
        .apply {
            // A titles map takes precedence over title; a lone title "Home" becomes
            // {"en-US":"Home"}, stored as a JSON string in pageName.
            val names = titles ?: title?.let { mapOf("en-US" to it) }
            names?.let { put("pageName", JSONObject(it).toString()) }
            params?.let { put("params", JSONArray(it)) }
            pageSetting?.let { put("pageSetting", it) }
            reportPageName?.let { put("reportPageName", it) }
        }

    /** The stored document: each app's config as a JSON string under its id. */
    fun document(vararg apps: Pair<String, JSONObject>): String {
        val root = JSONObject()
        // Each config is stored as a string rather than an object; if an id repeats, the later
        // config replaces the earlier one.
        apps.forEach { (id, config) -> root.put(id, config.toString()) }
        return root.toString()
    }
}
