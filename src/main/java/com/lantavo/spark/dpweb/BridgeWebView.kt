/*
 * Runs the native side of a JS bridge. Calls from the page reach JsInterface on a background
 * thread, are moved to the main thread, and go to the handler registered under that name. The
 * handler's CallBackFunction answers by evaluating _handleResponse in the page. Native sends
 * become _handleMessage scripts, held in startupMessages until injectBridge runs and evaluated at
 * once after that. onBridgePageStarted opens a new queue for the next page. A separate delayed
 * check draws the view small and calls the blank monitor callback when it shows nothing.
 */
package com.lantavo.spark.dpweb

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * A WebView with a JS bridge. The page calls
 * `window.WebViewJavascriptBridge.callHandler(name, data, responseCallback)` and registers its own
 * handlers with `registerHandler(name, handler)`; native code registers handlers with
 * [registerHandler] and calls the page's with [send].
 */
open class BridgeWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : WebView(context, attrs) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val handlers = HashMap<String, (String?, CallBackFunction) -> Unit>()
    /**
     * Entries are keyed by native_cb_N and removed when the page answers, so each callback fires
     * at most once.
     */
    private val responseCallbacks = HashMap<String, CallBackFunction>()
    private var uniqueId = 0L
    /**
     * Non-null means the bridge script is not in yet. It starts non-null, so sends made before the
     * first page finishes are queued.
     */
    private var startupMessages: MutableList<String>? = mutableListOf()

    private var blankMonitorCallback: (() -> Unit)? = null
    private val blankMonitorRunnable = Runnable { checkBlank() }

    init {
        // Done in init, so the interface is registered before the first page is loaded.
        addJavascriptInterface(JsInterface(), INTERFACE_NAME)
    }

    fun registerHandler(handlerName: String, handler: (data: String?, function: CallBackFunction) -> Unit) {
        // Registering a name again replaces the earlier handler.
        handlers[handlerName] = handler
    }

    /**
     * Calls the handler the page registered under [handlerName]; its answer reaches [callback].
     */
    fun send(handlerName: String, data: String?, callback: CallBackFunction?) {
        var callbackId: String? = null
        if (callback != null) {
            // The counter only grows, so the first send with a callback uses native_cb_1, the next
            // native_cb_2, and so on.
            callbackId = "native_cb_${++uniqueId}"
            responseCallbacks[callbackId] = callback
        }
        // The leading guard makes the script do nothing on a page with no bridge. For example,
        // send("h", "{\"x\":1}", cb) produces _handleMessage("h", "{\"x\":1}", "native_cb_1"), and
        // with no callback the last argument is null.
        val script = "window.WebViewJavascriptBridge && window.WebViewJavascriptBridge._handleMessage(" +
                "${JSONObject.quote(handlerName)}, ${quoteOrNull(data)}, ${quoteOrNull(callbackId)});"
        // add runs only while a queue exists; when it is null, the script is evaluated at once.
        startupMessages?.add(script) ?: evaluateJavascript(script, null)
    }

    internal fun onBridgePageStarted() {
        // A list is made only when there is none, so messages already queued keep waiting for the
        // next injection.
        if (startupMessages == null) startupMessages = mutableListOf()
    }

    /**
     * The bridge script goes in first, then the queue is replayed in send order. The queue is
     * cleared before the replay, so sends made during it are evaluated directly. The script
     * returns early when the bridge already exists, so repeated page finishes keep the page's
     * handlers.
     */
    internal fun injectBridge() {
        evaluateJavascript(BRIDGE_SCRIPT, null)
        val pending = startupMessages
        startupMessages = null
        pending?.forEach { evaluateJavascript(it, null) }
    }

    fun setBlankMonitorCallback(callback: () -> Unit) {
        blankMonitorCallback = callback
    }

    fun postBlankMonitorRunnable() {
        // Removing first means at most one check is pending, and each call restarts the 3-second
        // wait.
        removeBlankMonitorRunnable()
        mainHandler.postDelayed(blankMonitorRunnable, BLANK_CHECK_DELAY_MS)
    }

    fun removeBlankMonitorRunnable() {
        mainHandler.removeCallbacks(blankMonitorRunnable)
    }

    /**
     * A page that has no size, or draws every sampled pixel in one colour, shows nothing.
     */
    private fun checkBlank() {
        // A view with no size counts as blank without drawing.
        if (width <= 0 || height <= 0) {
            blankMonitorCallback?.invoke()
            return
        }
        // The view is drawn at a quarter of its size, so 1080×1920 becomes 270×480.
        // coerceAtLeast(1) keeps views under 4 px at one pixel.
        val scale = 1f / BLANK_SAMPLE_SCALE
        val bitmap = Bitmap.createBitmap(
            (width * scale).toInt().coerceAtLeast(1),
            (height * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        try {
            val canvas = Canvas(bitmap)
            canvas.scale(scale, scale)
            draw(canvas)
            val first = bitmap.getPixel(0, 0)
            // A 10×10 grid spans the bitmap from corner to corner. For a width of 270, x = 269*i/9
            // runs from 0 to 269. The first pixel that differs from pixel (0,0) returns early, and
            // finally still recycles the bitmap.
            for (i in 0 until BLANK_SAMPLES) {
                for (j in 0 until BLANK_SAMPLES) {
                    val x = (bitmap.width - 1) * i / (BLANK_SAMPLES - 1)
                    val y = (bitmap.height - 1) * j / (BLANK_SAMPLES - 1)
                    if (bitmap.getPixel(x, y) != first) return
                }
            }
        } finally {
            bitmap.recycle()
        }
        // Reached only when all 100 sampled pixels match the first one.
        blankMonitorCallback?.invoke()
    }

    private fun handlePageCall(handlerName: String?, data: String?, callbackId: String?) {
        // A null or unregistered name drops the call, and the page's callback gets no answer.
        val handler = handlers[handlerName ?: return] ?: return
        handler(data, CallBackFunction { response ->
            if (callbackId == null) return@CallBackFunction
            val script = "window.WebViewJavascriptBridge._handleResponse(" +
                    "${JSONObject.quote(callbackId)}, ${quoteOrNull(response)});"
            // Handlers may answer on any thread, so the script is always evaluated on the main
            // thread.
            runOnMain { evaluateJavascript(script, null) }
        })
    }

    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    /**
     * JSONObject.quote yields a quoted, escaped JS string, and null becomes the literal null.
     */
    private fun quoteOrNull(value: String?) = if (value == null) "null" else JSONObject.quote(value)

    /**
     * The page's side of the bridge; WebView calls it on a background thread.
     */
    inner class JsInterface {
        @JavascriptInterface
        fun callHandler(handlerName: String?, data: String?, callbackId: String?) {
            runOnMain { handlePageCall(handlerName, data, callbackId) }
        }

        @JavascriptInterface
        fun response(callbackId: String?, data: String?) {
            // The entry is removed as it fires, so a second answer with the same id does nothing.
            // A null or unknown id is ignored.
            runOnMain { responseCallbacks.remove(callbackId ?: return@runOnMain)?.onCallBack(data) }
        }
    }

    companion object {
        const val INTERFACE_NAME = "DPNativeBridge"
        private const val BLANK_CHECK_DELAY_MS = 3000L
        private const val BLANK_SAMPLE_SCALE = 4
        private const val BLANK_SAMPLES = 10

        /**
         * In the page, callHandler accepts a function as the second argument and then sends null
         * data. It gives page callbacks ids of the form js_cb_N_time and sends data that is not a
         * string as JSON text. _handleMessage replies null when the page has no handler. Injection
         * ends by dispatching WebViewJavascriptBridgeReady.
         */
        const val BRIDGE_SCRIPT = "(function(){" +
                "if(window.WebViewJavascriptBridge){return;}" +
                "var callbacks={},handlers={},uid=0;" +
                "function str(d){return d==null||typeof d==='string'?d:JSON.stringify(d);}" +
                "window.WebViewJavascriptBridge={" +
                "callHandler:function(name,data,cb){var id=null;" +
                "if(typeof data==='function'){cb=data;data=null;}" +
                "if(cb){id='js_cb_'+(++uid)+'_'+Date.now();callbacks[id]=cb;}" +
                "window.$INTERFACE_NAME.callHandler(name,str(data),id);}," +
                "registerHandler:function(name,handler){handlers[name]=handler;}," +
                "_handleResponse:function(id,data){var cb=callbacks[id];if(cb){delete callbacks[id];cb(data);}}," +
                "_handleMessage:function(name,data,id){var reply=function(d){if(id){window.$INTERFACE_NAME.response(id,str(d));}};" +
                "var h=handlers[name];if(h){h(data,reply);}else{reply(null);}}" +
                "};" +
                "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(e);" +
                "})();"
    }
}
