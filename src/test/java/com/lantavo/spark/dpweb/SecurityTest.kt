/*
 * Tests the SDK's security checks from the host app's side. openPage stores a config and registers
 * a dialog listener that records clicks and dismissals. It then opens the app from a host and
 * builds the page that the host started, so each page start reports a SEC_ error and shows the
 * alert. The first two tests drive the alert's button, back presses and a pause and resume. The
 * last two call SecurityProtector directly: the tamper check against a test signing certificate
 * and manifest meta-data, and the resource check against assets packed into a temporary apk.
 */
package com.lantavo.spark.dpweb

import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.res.AssetManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.lantavo.spark.dpweb.TestConfigs.APP_ID
import com.lantavo.spark.dpweb.TestConfigs.appConfig
import com.lantavo.spark.dpweb.security.SecurityProtector
import com.lantavo.spark.dpweb.ui.JsWebViewActivity
import com.lantavo.spark.dpweb.web.DPSDK
import com.lantavo.spark.dpweb.web.dpapp.DPApp
import com.lantavo.spark.dpweb.web.listener.SecurityDialogListener
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo

/**
 * On this JVM the SDK's own probes find HotSpot's writable-and-executable JIT memory, so every
 * page start fails ensureSafe and shows the Security Alert.
 */
@RunWith(RobolectricTestRunner::class)
class SecurityTest : SdkTestBase() {

    /**
     * Each positive click is recorded as "step code"; each dismissal is recorded as its error
     * code.
     */
    private val clicks = mutableListOf<String>()
    private val dismissals = mutableListOf<String>()
    /**
     * Holds the page last opened, so a test can pause and resume it.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<JsWebViewActivity>

    private fun openPage(keepPagesOnExit: Boolean): JsWebViewActivity {
        storeConfig(APP_ID to appConfig())
        val host = host()
        DPSDK.getDPApp(APP_ID).setSecurityDialogListener(object : SecurityDialogListener {
            override fun onPositiveClick(activity: FragmentActivity, app: DPApp, step: String, code: String, msg: String): Boolean {
                clicks += "$step $code"
                // The answer decides whether SDK pages stay open after the positive button: true
                // keeps the page, while false finishes every SDK page, as the exit test shows.
                return keepPagesOnExit
            }

            override fun onDismiss(activity: FragmentActivity, app: DPApp, step: String, code: String, msg: String) {
                dismissals += code
            }
        }).open(host)
        // Builds the page from the intent the host started, created and resumed.
        controller = org.robolectric.Robolectric.buildActivity(JsWebViewActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // Lets the posted check and its alert run.
        idle()
        return controller.get()
    }

    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun failedCheckIsReportedAndBlocksThePageBehindTheAlert() {
        val page = openPage(keepPagesOnExit = true)

        // Exactly one error is reported for the page start, and its code begins with SEC_.
        val code = errorCodes().single()
        assertTrue(code, code.startsWith("SEC_"))
        assertTrue(alert().isShowing)
        assertEquals("Security Alert", alert().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // A back press while the alert is up does not close the page.
        page.onBackPressed()
        assertFalse(page.isFinishing)

        // The click reports the step preventHookAndDebug with the same code; the listener returned
        // true, so the page stays open.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("preventHookAndDebug $code"), clicks)
        assertFalse(page.isFinishing)

        alert().dismiss()
        idle()
        assertEquals(listOf(code), dismissals)
        // Resuming runs the check again, which shows the alert once more and reports the same code
        // a second time.
        controller.pause().resume()
        idle()
        assertTrue(alert().isShowing)
        assertEquals(listOf(code, code), errorCodes())
        alert().dismiss()
        idle()
        // With no alert showing, back closes the page as usual.
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun exitWithoutTheHostKeepingThemClosesAllSdkPages() {
        val first = openPage(keepPagesOnExit = false)
        val second = openPage(keepPagesOnExit = false)

        // A single click on the latest alert, answered false, finishes both pages.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertTrue(first.isFinishing)
        assertTrue(second.isFinishing)
    }

    @Test
    fun tamperCheckComparesTheSigningDigestWithTheManifestValue() {
        val app = RuntimeEnvironment.getApplication()
        // Package info edited in place, so SecurityProtector reads the changed signature and
        // meta-data.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        val cert = byteArrayOf(1, 2, 3, 4)
        info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(cert))) }
        // Lowercase hex byte pairs joined by colons, for example bytes 0x0a and 0xff give "0a:ff".
        val digest = MessageDigest.getInstance("SHA-256").digest(cert).joinToString(":") { "%02x".format(it) }

        // Without the manifest value, the check fails.
        assertFalse(SecurityProtector.preventTamper(app))

        // A comma-separated list passes as long as one entry matches the digest.
        info.applicationInfo!!.metaData = Bundle().apply { putString("miniApp_expected_cert_digest", "00:11, $digest") }
        assertTrue(SecurityProtector.preventTamper(app))

        // A list in which no entry matches fails.
        info.applicationInfo!!.metaData = Bundle().apply { putString("miniApp_expected_cert_digest", "AA:BB:CC") }
        assertFalse(SecurityProtector.preventTamper(app))
    }

    /** A context whose assets are [files], packed as an apk's assets/ folder. */
    private fun contextWithAssets(files: Map<String, String>): Context {
        // Temporary file, removed when the JVM exits.
        val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            files.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry("assets/$name"))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        @Suppress("DEPRECATION")
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance().apply {
            AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(this, apk.path)
        }
        // Only getAssets is replaced; every other call goes to the test application.
        return object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets(): AssetManager = assets
        }
    }

    @Test
    fun resourceIntegrityComparesAssetsWithTheDigestList() {
        // The test application's own assets pass.
        assertTrue(SecurityProtector.verifyModuleResourceIntegrity(RuntimeEnvironment.getApplication()))
        // Plain hex digest without separators, the form the digest list holds.
        val sha = MessageDigest.getInstance("SHA-256").digest("page".toByteArray()).joinToString("") { "%02x".format(it) }
        val list = "miniApp_resource_digests.json"
        // The list maps an asset path to its SHA-256; content that still matches passes, and
        // changed content fails below.
        assertTrue(SecurityProtector.verifyModuleResourceIntegrity(contextWithAssets(mapOf("web/a.js" to "page", list to """{"web/a.js":"$sha"}"""))))
        assertFalse(SecurityProtector.verifyModuleResourceIntegrity(contextWithAssets(mapOf("web/a.js" to "changed", list to """{"web/a.js":"$sha"}"""))))
    }
}
