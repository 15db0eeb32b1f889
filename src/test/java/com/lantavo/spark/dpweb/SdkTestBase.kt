package com.lantavo.spark.dpweb

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lantavo.spark.dpweb.entity.JsException
import com.lantavo.spark.dpweb.ui.JsWebViewActivity
import com.lantavo.spark.dpweb.utils.JsActivityStackManager
import com.lantavo.spark.dpweb.utils.JsMmkvUtils
import com.lantavo.spark.dpweb.utils.JsWebConfigUtils
import com.lantavo.spark.dpweb.web.DPSDK
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The host app's part: the SDK started on the test application, a stored config, a host screen,
 * and the error and track events it sees.
 */
abstract class SdkTestBase {

    protected val errors = mutableListOf<JsException>()
    protected val tracks = mutableListOf<Pair<String, Map<String, Any>>>()

    @Before
    fun startSdk() {
        RecordingWebView.loaded.clear()
        DPSDK.init(RuntimeEnvironment.getApplication())
        DPSDK.dpSdkConfig.setLanguage("en_US")
        DPSDK.setGlobalErrorListener(object : DPSDK.GlobalErrorListener {
            override fun onError(jsException: JsException) {
                errors += jsException
            }
        })
        DPSDK.setTrackEventListener { name, params -> tracks += name to params }
    }

    @After
    fun stopSdk() {
        JsActivityStackManager.getInstance().activitySet.clear()
        DPSDK.logout()
        JsMmkvUtils.saveConfig("")
        JsWebConfigUtils.hashMap.clear()
    }

    protected fun storeConfig(vararg apps: Pair<String, JSONObject>) {
        JsMmkvUtils.saveConfig(TestConfigs.document(*apps))
        JsWebConfigUtils.getAllConfig()
    }

    protected fun host(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /** The SDK page [intent] starts, created and resumed. */
    protected fun pageFor(intent: Intent): JsWebViewActivity =
        Robolectric.buildActivity(JsWebViewActivity::class.java, intent).setup().get()

    /** The SDK page the host started last, created and resumed. */
    protected fun startedPage(host: FragmentActivity): JsWebViewActivity = pageFor(shadowOf(host).nextStartedActivity)

    protected fun webViewOf(page: JsWebViewActivity): BridgeWebView = webViewIn(page.window.decorView)

    protected fun webViewIn(root: View): BridgeWebView =
        root.findViewById<LinearLayout>(R.id.ll_webview).getChildAt(0) as BridgeWebView

    /** Adds [fragment] to [host]'s screen, as a host app does, and returns its page's WebView. */
    protected fun show(host: FragmentActivity, fragment: Fragment): BridgeWebView {
        val container = FrameLayout(host).apply { id = View.generateViewId() }
        host.setContentView(container)
        host.supportFragmentManager.beginTransaction().add(container.id, fragment).commitNow()
        return webViewIn(fragment.requireView())
    }

    /** Closes the Security Alerts the JVM's own memory layout raises on every page start. */
    protected fun dismissSecurityAlert() {
        idle()
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        idle()
    }

    /** Runs the main looper's tasks; the posted no-op lets queued idle handlers run too. */
    protected fun idle() {
        Handler(Looper.getMainLooper()).post {}
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun errorCodes() = errors.map { it.errCode }
}
