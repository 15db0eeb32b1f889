package com.lantavo.spark.dpweb

/**
 * Answers one JS bridge call: the data goes back to the page's callback.
 */
fun interface CallBackFunction {
    fun onCallBack(data: String?)
}
