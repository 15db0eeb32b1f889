/*
 * Registers a config listener with the SDK, then gives it a config built from the client id, the
 * server URL in the intent and a fixed language. When the config succeeds, showApps fetches the
 * app list and prints each app's version, URL, pages and cached templates. It then opens the first
 * listed app with a lifecycle listener that prints every event. The listener is set before
 * setDPSdkConfig is called, so it is registered before the config is applied.
 */
package com.lantavo.spark.dpweb.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.lantavo.spark.dpweb.entity.JsException
import com.lantavo.spark.dpweb.utils.JsMmkvUtils
import com.lantavo.spark.dpweb.web.DPSDK
import com.lantavo.spark.dpweb.web.DPSDKConfig
import com.lantavo.spark.dpweb.web.dpapp.DPApp
import com.lantavo.spark.dpweb.web.listener.DPAppLifecycleListener

/**
 * The example host screen: configures the SDK against the config server given in the intent,
 * lists the apps once the config is in, and opens the first app's home page.
 */
class ExampleActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Success goes straight on to showApps; failure only prints the error code and message.
        DPSDK.setInitConfigListener(object : DPSDK.InitConfigListener {
            override fun onSuccess() = showApps()

            override fun onFailed(jsException: JsException) {
                println("config failed: ${jsException.errCode} ${jsException.msg}")
            }
        })
        DPSDK.setDPSdkConfig(
            DPSDKConfig.Builder()
                .setClientId(CLIENT_ID)
                .setEnv(intent.getStringExtra(EXTRA_SERVER_URL).orEmpty())
                .setLanguage("en-US")
                .build()
        )
    }

    private fun showApps() {
        // getDPApps takes one lambda for the map of app id to config and one for the failure.
        DPSDK.getDPApps({ apps ->
            apps.forEach { (appId, config) ->
                println("app: $appId version=${config.version} url=${config.url}")
                DPSDK.getDPApp(appId).getDPAppAllPageInfo().forEach { page ->
                    println("  page: ${page.path} ${page.pageName} home=${page.isHomePage == true}")
                }
                config.prefetchUrls?.forEach { url ->
                    val name = url.substringAfterLast("/")
                    val cached = JsMmkvUtils.getHtmlContent(appId, name, config.version.orEmpty())
                    println("  template: $name version=${config.version} ${if (cached == null) "pending" else "${cached.length} chars"}")
                }
            }
            // Only the first key in the map's iteration order is opened; an empty map opens
            // nothing.
            apps.keys.firstOrNull()?.let { appId ->
                DPSDK.getDPApp(appId).setDPAppLifecycleListener(PrintingLifecycle).open(this)
            }
        }, { println("listing failed: ${it.message}") })
    }

    private object PrintingLifecycle : DPAppLifecycleListener {
        override fun onLaunch(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) = println("lifecycle: onLaunch $pageName")
        override fun onResume(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) = println("lifecycle: onResume $pageName")
        override fun onPause(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) = println("lifecycle: onPause $pageName")
        override fun onClose(activity: FragmentActivity, mDPApp: DPApp?, pageName: String) = println("lifecycle: onClose $pageName")
        override fun onError(activity: FragmentActivity, mDPApp: DPApp?, exception: JsException, pageName: String) =
            println("lifecycle: onError $pageName ${exception.errCode}")
    }

    companion object {
        const val CLIENT_ID = "demo-client"
        /**
         * ExampleRun puts the server URL under this same key.
         */
        const val EXTRA_SERVER_URL = "serverUrl"
    }
}
