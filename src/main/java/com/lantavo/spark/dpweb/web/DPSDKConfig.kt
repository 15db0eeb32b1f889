/*
 * Holds SDK-wide settings that are built once through the nested Builder. Every value is fixed at
 * build time except language, which setLanguage can change later on the same instance. The Builder
 * starts from defaults: logging on, debug off, env "pro", "en_US" and the white color resource.
 * Each of its setters returns the builder so calls can be chained.
 */
package com.lantavo.spark.dpweb.web

import androidx.annotation.ColorRes
import com.lantavo.spark.dpweb.R

/**
 * Global SDK config.
 */
class DPSDKConfig private constructor(
    val clientId: String,
    @get:JvmName("getIsLog")
    val isLog: Boolean,
    private val lifecycleHandlerName: String,//Native -> JS
    val handlerName: String,//JS -> Native
    language: String,
    @get:JvmName("getIsDebug")
    val isDebug: Boolean,
    val env: String,
    val themeColor: Int
) {

    /**
     * Language is the one mutable setting, and the public getter reads this var, so a later
     * setLanguage is seen by everyone holding this config.
     */
    private var languageValue: String = language

    val language: String
        get() = languageValue

    /**
     * Returns this same instance for chaining; no check is made, so an empty string is stored as
     * given.
     */
    fun setLanguage(language: String): DPSDKConfig {
        languageValue = language
        return this
    }

    class Builder {
        private var clientId: String = ""
        private var isLog: Boolean = true
        private var lifecycleHandlerName: String = "dpMiniAppLifecycle"
        private var handlerName: String = DPSDK.HANDLE_NAME
        private var language: String = "en_US"
        private var debug: Boolean = false
        private var env: String = "pro"
        /**
         * Nullable so that setThemeColor(null) is accepted; build() turns null back into the white
         * color resource.
         */
        private var themeColor: Int? = R.color.color_white

        fun setThemeColor(@ColorRes themeColor: Int?) = apply {
            this.themeColor = themeColor
        }

        fun setClientId(clientId: String) = apply {
            this.clientId = clientId
        }

        fun setIsLog(isLog: Boolean) = apply {
            this.isLog = isLog
        }

        fun setHandlerName(handlerName: String) = apply {
            this.handlerName = handlerName
        }

        fun setLifecycleHandlerName(name: String) = apply {
            this.lifecycleHandlerName = name
        }

        fun setLanguage(language: String) = apply {
            this.language = language
        }

        fun setDebug(debug: Boolean) = apply {
            this.debug = debug
        }

        fun setEnv(env: String) = apply {
            // An empty env is ignored and the earlier value, "pro" by default, is kept.
            if (env.isNotEmpty()) {
                this.env = env
            }
        }

        /**
         * clientId defaults to an empty string and is passed through without a check.
         */
        fun build() = DPSDKConfig(
            clientId,
            isLog,
            lifecycleHandlerName,
            handlerName,
            language,
            debug,
            env,
            themeColor ?: R.color.color_white
        )
    }
}
