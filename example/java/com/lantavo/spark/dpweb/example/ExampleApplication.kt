package com.lantavo.spark.dpweb.example

import android.app.Application
import com.lantavo.spark.dpweb.entity.JsException
import com.lantavo.spark.dpweb.web.DPSDK

/**
 * The example host app: starts the SDK and prints its errors and track events.
 */
class ExampleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        DPSDK.init(this)
            .setTrackEventListener { eventName, params -> println("track: $eventName $params") }
            .setGlobalErrorListener(object : DPSDK.GlobalErrorListener {
                override fun onError(jsException: JsException) {
                    println("error: ${jsException.errCode} ${jsException.msg}")
                }
            })
    }
}
