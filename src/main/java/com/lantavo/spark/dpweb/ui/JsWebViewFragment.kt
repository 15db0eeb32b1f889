/*
 * Hosts one H5 page in a preloaded BridgeWebView and links its loading, header and system-bar
 * styling, back navigation and lifecycle events to the DPApp listeners and, over the JS bridge, to
 * the page itself. instance() fills the arguments. onCreate reads the app id and open time, and
 * onViewCreated/setupWebView read the url, config, title and report page name, then load either a
 * cached HTML template or the plain URL. Lifecycle callbacks report
 * onLaunch/onResume/onPause/onClose both to dpAppLifecycleListener and as JSON messages through
 * sendCustomEventMsg; for mini-config pages the first launch and resume wait for jsbReady. The
 * page config lives in mCurrentJsHandlerConfigEntity, is replaced by a merged copy in
 * updatePageSetting, and drives setTitleLayoutVisible and the back rules in shouldInterceptBack.
 * Security checks run at start and on later resumes; a failure opens a non-cancelable dialog and
 * sets isSecurityBlocked, which makes shouldInterceptBack consume every back request.
 */
package com.lantavo.spark.dpweb.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.lantavo.spark.dpweb.BridgeWebView
import com.lantavo.spark.dpweb.BridgeWebViewClient
import com.lantavo.spark.dpweb.R
import com.lantavo.spark.dpweb.entity.JsException
import com.lantavo.spark.dpweb.entity.JsHandlerConfigEntity
import com.lantavo.spark.dpweb.entity.JsSendEventEntity
import com.lantavo.spark.dpweb.security.SecurityErrorMapper
import com.lantavo.spark.dpweb.security.SecurityProtector
import com.lantavo.spark.dpweb.utils.ColorUtils
import com.lantavo.spark.dpweb.utils.ConstanaKey
import com.lantavo.spark.dpweb.utils.JsActivityStackManager
import com.lantavo.spark.dpweb.utils.JsMmkvUtils
import com.lantavo.spark.dpweb.utils.JsWebConfigUtils
import com.lantavo.spark.dpweb.utils.JsonUtil
import com.lantavo.spark.dpweb.utils.KeyboardUtils
import com.lantavo.spark.dpweb.utils.MiniLogUtils
import com.lantavo.spark.dpweb.utils.NotchUtils
import com.lantavo.spark.dpweb.utils.ViewUtils
import com.lantavo.spark.dpweb.utils.getSchemeUrlWithoutParameters
import com.lantavo.spark.dpweb.utils.getUrlWithoutParameters
import com.lantavo.spark.dpweb.utils.isRtlLanguage
import com.lantavo.spark.dpweb.utils.toUrlOrNull
import com.lantavo.spark.dpweb.utils.webview.WebViewSchemeHelper
import com.lantavo.spark.dpweb.web.DPSDK
import com.lantavo.spark.dpweb.web.dpapp.DPApp
import com.lantavo.spark.dpweb.web.utils.MiniWebViewHost
import com.lantavo.spark.dpweb.web.utils.MiniWebViewJsHelper
import com.gyf.immersionbar.ImmersionBar

import org.json.JSONObject

/**
 * WebView Fragment (可独立复用)。
 */
class JsWebViewFragment : Fragment(), View.OnClickListener, MiniWebViewHost {

    /**
     * Only showSecurityBlockDialog sets this; the dismiss listener and onDestroyView clear it.
     * While it is true, shouldInterceptBack consumes every system and custom back, and a second
     * security dialog is refused.
     */
    private var isSecurityBlocked = false

    // UI
    private var llWebView: LinearLayout? = null
    /**
     * Taken from PreloadWebView in setupWebView and set back to null in cleanupWebView, so it is
     * null before onViewCreated and after onDestroyView; every use goes through a safe call.
     */
    private var mWebView: BridgeWebView? = null
    private var mTvTitle: TextView? = null
    /**
     * Internal rather than private, so other code in the module can reach it; it is assigned from
     * the inflated layout in setupWebView.
     */
    internal var progressBar: ProgressBar? = null
    private var securityDialog: AlertDialog? = null
    /**
     * Created at most once per view in initWebViewJsHelper, and only when an app id exists;
     * cleanupWebView drops it.
     */
    private var mWebViewJsHelper: MiniWebViewJsHelper? = null

    // 核心参数
    private var mUrl: String? = null
    /**
     * Sanitized in onCreate. While it is null, setupWebView creates no JS helper, adds no language
     * parameter and loads nothing.
     */
    private var mAppId: String? = null
    /**
     * Set only in initConfigTitle when the header is shown; once it is non-null, updateWebTitle
     * ignores every page title.
     */
    private var mHeadTitle: String? = null

    // 动态配置
    private var mCurrentJsHandlerConfigEntity: JsHandlerConfigEntity? = null
    /**
     * "1" lays the page under a transparent status bar and makes setSafeTop report the notch
     * height instead of 0.
     */
    private var mExtendToStatusBar: String? = null
    /**
     * False when the config's hideHead is "1"; error handling forces it back to true.
     */
    private var mShowTitle: Boolean = true
    /**
     * False between onPageStarted and onPageFinished. updatePageSetting applies bar styling only
     * while it is true; otherwise onPageFinished applies it.
     */
    private var mPageFinished: Boolean = true
    /**
     * The default is a color resource id, and ImmersionBar's
     * statusBarColor/navigationBarColor/barColor overloads used with it take resource ids;
     * initImmersionBar may replace it with dpAppConfig.themeColor.
     */
    private var mThemeColor: Int = R.color.color_white
    private var mKeyboardUtils: KeyboardUtils? = null

    // DPApp
    private var mDPApp: DPApp? = null
    /**
     * Skips the hook/injection checks on the first onResume, since onViewCreated already runs
     * ensureSafe at start; every onResume clears it at the end.
     */
    private var isFirstCheckSafe: Boolean = true

    // 标记 JSB 是否建立
    private var mJsbReady: Boolean = false

    // 打开流程的起始时间，用于耗时统计
    private var mOpenStartTimeMs: Long = 0L

    // 页面标识
    private var mPageName: String = ""

    // WebView 加载链路耗时统计
    private var mWebLoadStartTimeMs: Long = 0L
    /**
     * Either "url" or "template"; it only labels the open-trace logs of onPageStarted and
     * onPageFinished.
     */
    private var mWebLoadType: String = "url"

    /**
     * Reads the open start time, registers a back callback bound to this fragment's lifecycle, and
     * resolves the app id and DPApp, but the last three only when attached to an activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mOpenStartTimeMs = arguments?.getLong(ConstanaKey.OPEN_START_TIME_MS, 0L) ?: 0L
        logOpenTrace("fragment onCreate")
        activity?.let { act ->
            act.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // When the fragment does not consume the back, the callback disables itself
                    // around act.onBackPressed so the dispatcher reaches the next callback or the
                    // default finish; while enabled it would re-enter this same callback.
                    if (!fragmentHandleOnBackPressed()) {
                        isEnabled = false
                        act.onBackPressed()
                        isEnabled = true
                    }
                }
            })
            // Resolved here, before onViewCreated, because initImmersionBar and the title typeface
            // lookup read mDPApp.
            mAppId = sanitizeAppId(arguments?.getString(ConstanaKey.APP_ID))
            mDPApp = mAppId?.let { DPSDK.getDPApp(it) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logOpenTrace("fragment onCreateView")
        return inflater.inflate(R.layout.activity_js_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logOpenTrace("fragment onViewCreated")
        val ctx = activity ?: return
        // Runs the full ensureSafe check once the view lifecycle reaches STARTED; a throw inside
        // the check is swallowed, so only a false result leads to the report and the blocking
        // dialog.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            try {
                val appCtx = requireContext().applicationContext
                val ok = SecurityProtector.ensureSafe(appCtx)
                if (!ok) {
                    // mapSecurityFailure supplies the step, code and message, which are reported
                    // to the listeners and then shown in the dialog.
                    val (step, code, msg) = SecurityErrorMapper.mapSecurityFailure(appCtx)
                    reportSecurityError(step, code, msg)
                    showSecurityBlockDialog(step, code, msg)
                }
            } catch (_: Throwable) {
            }
        }

        // Runs before initConfigTitle so that mThemeColor is settled before setTitleLayoutVisible
        // uses it.
        initImmersionBar()

        // RTL 兼容
        val title = view.findViewById<View>(R.id.constraint_title)
        val btnBack = view.findViewById<AppCompatImageView>(R.id.btn_back)
        // For RTL languages the back arrow is mirrored with scaleX -1 and the title row is laid
        // out right to left; the else branch sets the LTR values explicitly.
        if (isRtlLanguage(DPSDK.dpSdkConfig.language)) {
            title?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            btnBack?.scaleX = -1f
        } else {
            title?.layoutDirection = View.LAYOUT_DIRECTION_LTR
            btnBack?.scaleX = 1f
        }

        mTvTitle = view.findViewById(R.id.tv_title)
        // Apply custom titleTypeface/titleTextSize if provided in DPApp/DPSDK config
        try {
            val app = mDPApp
            // A DPApp value wins over the DPSDK-wide one; a null result keeps the layout's own
            // typeface or size.
            val typeface = app?.titleTypeface ?: DPSDK.getTitleTypeface()
            val size = app?.titleTextSizeSp ?: DPSDK.getTitleTextSizeSp()
            if (typeface != null) mTvTitle?.typeface = typeface
            if (size != null) mTvTitle?.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        } catch (_: Throwable) {}
        view.findViewById<View>(R.id.btn_back).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_base_title_close).setOnClickListener(this)

        // instance() always stores a config, an empty one when none is passed, so the null path
        // only occurs for fragments created without that factory.
        initConfigTitle(arguments?.getParcelable(ConstanaKey.BUNDLE_KEY_CONFIG))
        setupWebView(view)

        // Created once and unregistered in onDestroyView.
        if (mKeyboardUtils == null) mKeyboardUtils = KeyboardUtils()
        // Pads the WebView container by the keyboard height only above 100dp, so small inset
        // changes reset the padding; e.g. at density 3 the threshold is 300px, so an 800px
        // keyboard gives an 800px bottom padding and 200px gives 0.
        mKeyboardUtils?.registerSoftInputChangedListener(ctx) { height ->
            if (height > ViewUtils.dip2px(requireContext(), 100f)) llWebView?.setPadding(0, 0, 0, height)
            else llWebView?.setPadding(0, 0, 0, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // Feeds a one-pixel vertical drag at x=0 and half the WebView height into the
            // WebView's touch pipeline on every resume; e.g. a height of 1200 gives down at y 600
            // and move/up at y 601. All three events share one timestamp and are recycled after
            // dispatch.
            mWebView?.let { wv ->
                val t = SystemClock.uptimeMillis()
                val sy = wv.height / 2f
                val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, sy, 0)
                wv.dispatchTouchEvent(down)
                val move = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0f, sy + 1, 0)
                wv.dispatchTouchEvent(move)
                val up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, sy + 1, 0)
                wv.dispatchTouchEvent(up)
                down.recycle()
                move.recycle()
                up.recycle()
            }
        } catch (_: Exception) {
        }

        // 小程序模式需要 JSB 握手；普通模式直接触发
        if (!JsWebConfigUtils.isInMiniConfig(mAppId ?: "", mUrl ?: "")) {
            // A non-mini page gets onResume on every resume, with no handshake required.
            activity?.let {
                mDPApp?.dpAppLifecycleListener?.onResume(it, mDPApp, mPageName)
                sendCustomEventMsg(JsSendEventEntity("onResume", mAppId ?: ""))
            }
        } else if (mJsbReady) {
            // A mini page gets onResume only after the handshake; the first resume is covered by
            // jsbReady, which sends onLaunch and onResume itself.
            activity?.let {
                mDPApp?.dpAppLifecycleListener?.onResume(it, mDPApp, mPageName)
                sendCustomEventMsg(JsSendEventEntity("onResume", mAppId ?: ""))
            }
        }

        // Later resumes re-run the hook/debug check and then the injection check; the return after
        // the first failure keeps the two from reporting in the same pass.
        if (!isFirstCheckSafe) {
            viewLifecycleOwner.lifecycleScope.launchWhenResumed {
                try {
                    val appCtx = requireContext().applicationContext
                    if (!SecurityProtector.preventHookAndDebug(appCtx)) {
                        val (code, msg) = SecurityErrorMapper.mapHookAndDebugFailure(appCtx)
                        reportSecurityError("preventHookAndDebug", code, msg)
                        showSecurityBlockDialog("preventHookAndDebug", code, msg)
                        return@launchWhenResumed
                    }
                    if (!SecurityProtector.preventProcessInjection(appCtx)) {
                        val (code, msg) = SecurityErrorMapper.mapProcessInjectionFailure(appCtx)
                        reportSecurityError("preventProcessInjection", code, msg)
                        showSecurityBlockDialog("preventProcessInjection", code, msg)
                    }
                } catch (_: Throwable) {
                }
            }
        }
        // Cleared on every resume, so only the first resume skips the checks above.
        isFirstCheckSafe = false
    }

    /**
     * Sent on every pause, with no mini-mode or handshake condition, unlike onResume.
     */
    override fun onPause() {
        super.onPause()
        activity?.let {
            mDPApp?.dpAppLifecycleListener?.onPause(it, mDPApp, mPageName)
            sendCustomEventMsg(JsSendEventEntity("onPause", mAppId ?: ""))
        }
    }

    /**
     * onClose goes out before cleanupWebView because sendCustomEventMsg needs mWebView; after
     * cleanup it sends nothing. When the fragment is detached, this whole block, cleanup included,
     * is skipped.
     */
    override fun onDestroyView() {
        activity?.let {
            securityDialog?.dismiss()
            securityDialog = null
            isSecurityBlocked = false
            mDPApp?.dpAppLifecycleListener?.onClose(it, mDPApp, mPageName)
            sendCustomEventMsg(JsSendEventEntity("onClose", mAppId ?: ""))
            cleanupWebView()
            mKeyboardUtils?.unregisterSoftInputChangedListener(it)
        }
        super.onDestroyView()
    }

    /**
     * The back button goes through popWebViewBack as a custom back; the close button skips
     * shouldInterceptBack, so neither the disable flags nor the security block apply to it.
     */
    override fun onClick(v: View?) {
        val view = v ?: return
        when (view.id) {
            R.id.btn_back -> {
                popWebViewBack(null)
            }

            // With showCloseMiniAppIcon "1", every activity tracked by JsActivityStackManager is
            // finished first, and the same close as the else branch follows: finish when hosted by
            // JsWebViewActivity, otherwise hand a custom back to the host listener.
            R.id.iv_base_title_close -> {
                if (mCurrentJsHandlerConfigEntity?.showCloseMiniAppIcon == "1") {
                    try {
                        JsActivityStackManager.getInstance().finishAllActivities()
                        activity?.let { act ->
                            if (getActivity() is JsWebViewActivity) {
                                act.finish()
                            } else {
                                mDPApp?.navigationBackInterceptListener?.onBackIntercept(
                                    act,
                                    mUrl?.toUrlOrNull(),
                                    DPSDK.BACK_TYPE_CUSTOM,
                                    null
                                )
                            }
                        }
                    } catch (_: Throwable) {
                    }
                } else {
                    activity?.let { act ->
                        if (getActivity() is JsWebViewActivity) {
                            act.finish()
                        } else {
                            mDPApp?.navigationBackInterceptListener?.onBackIntercept(
                                act,
                                mUrl?.toUrlOrNull(),
                                DPSDK.BACK_TYPE_CUSTOM,
                                null
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * 返回 true 表示已消费返回事件
     */
    fun fragmentHandleOnBackPressed(): Boolean {
        // 优先拦截（type=0 表示系统返回）
        if (shouldInterceptBack(DPSDK.BACK_TYPE_SYSTEM)) return true

        // Order: interception first, then web history (unless disabled); false lets the activity's
        // own back handling run.
        if (!isDisableHistoryBack()) {
            val wv = mWebView
            if (wv != null && wv.canGoBack()) {
                wv.goBack()
                return true
            }
        }
        return false
    }

    /**
     * 是否禁用历史返回(H5 history back)
     */
    fun isDisableHistoryBack(): Boolean {
        // Both flags are strings, and only exactly "1" turns them on; with no config they are off.
        return mCurrentJsHandlerConfigEntity?.disableHistoryBack == "1"
    }

    /**
     * 是否禁用手势返回(Android system back/swipe)
     */
    fun isDisableBackGesture(): Boolean {
        return mCurrentJsHandlerConfigEntity?.disableBackGesture == "1"
    }

    /**
     * 统一回退拦截入口：供系统返回键与 H5-JSB 复用。
     */
    private fun shouldInterceptBack(backType: Int, steps: String? = null): Boolean {
        // Checks in order: the security block, a system back with gestures disabled, a missing
        // activity or an unparseable URL, then web history, which returns false so the caller goes
        // back in history; only then does the host listener decide. E.g. a system back with
        // disableBackGesture "1" returns true and nothing happens.
        if (isSecurityBlocked) return true

        // 手势返回是 Native 行为，直接拦截
        if (backType == DPSDK.BACK_TYPE_SYSTEM && isDisableBackGesture()) return true

        val act = activity ?: return false
        // When mUrl does not parse, the host listener is never consulted and the caller's fallback
        // runs.
        val url = mUrl?.toUrlOrNull() ?: return false

        // 内页 history
        if (!isDisableHistoryBack() && mWebView?.canGoBack() == true) return false

        // 最后才询问宿主决定是否拦截
        val dpApp = mDPApp ?: return false
        val interceptListener = dpApp.navigationBackInterceptListener ?: return false

        return interceptListener.onBackIntercept(act, url, backType, steps)
    }

    /**
     * Every chain built from it in this class starts with reset().
     */
    fun getImmersionBar(): ImmersionBar = ImmersionBar.with(this)

    /**
     * 沉浸式初始化
     */
    fun initImmersionBar() {
        // dpAppConfig.themeColor overrides; without it the white color resource is used.
        mDPApp?.dpAppConfig?.themeColor?.let { color ->
            mThemeColor = color
        } ?: run { mThemeColor = R.color.color_white }

        getImmersionBar().reset()
            .keyboardEnable(true)
            .statusBarColor(mThemeColor)
            .navigationBarColor(mThemeColor)
            .init()
    }

    /**
     * A null config leaves all defaults and applies no bar styling. With hideHead "1" the header
     * is hidden; otherwise the back icon hides only for "0", the close icon shows when either
     * close flag is "1", and the title argument becomes the fixed title.
     */
    private fun initConfigTitle(config: JsHandlerConfigEntity?) {
        mCurrentJsHandlerConfigEntity = config
        mCurrentJsHandlerConfigEntity?.let {
            mExtendToStatusBar = it.extendToStatusBar
            if (it.hideHead == "1") {
                mShowTitle = false
                setTitleLayoutVisible(mShowTitle)
            } else {
                mShowTitle = true
                setTitleLayoutVisible(mShowTitle)
                view?.findViewById<View>(R.id.btn_back)?.visibility =
                    if (it.showBackIcon == "0") View.GONE else View.VISIBLE
                view?.findViewById<View>(R.id.iv_base_title_close)?.visibility =
                    if (it.showCloseIcon == "1" || it.showCloseMiniAppIcon == "1") View.VISIBLE else View.GONE
                mHeadTitle = arguments?.getString(ConstanaKey.TITLE)
                updateWebTitle(mHeadTitle)
            }
        }
    }

    /**
     * The optional config argument lets updatePageSetting style from its merged config; other
     * callers pass none and use the stored one.
     */
    fun setTitleLayoutVisible(visible: Boolean, config: JsHandlerConfigEntity? = null) {
        val barConfig = getImmersionBar().reset().keyboardEnable(true)
        // With extendToStatusBar the status bar is transparent; with a header shown the bars take
        // the theme color with dark status text; with the header hidden fitsSystemWindows is added
        // so the content starts below the status bar.
        if ("1" == mExtendToStatusBar) {
            barConfig.transparentStatusBar().navigationBarColor(mThemeColor)
        } else if (mShowTitle) {
            barConfig.barColor(mThemeColor).statusBarDarkFont(true)
        } else {
            barConfig.barColor(mThemeColor).statusBarDarkFont(true).fitsSystemWindows(true)
        }
        val clTitle: View? = view?.findViewById(R.id.constraint_title)
        val btnBack: AppCompatImageView? = view?.findViewById(R.id.btn_back)
        val ivClose: AppCompatImageView? = view?.findViewById(R.id.iv_base_title_close)
        val tvTitle: TextView? = view?.findViewById(R.id.tv_title)
        clTitle?.visibility = if (visible) View.VISIBLE else View.GONE

        // Each color is parsed with Color.parseColor and an unparseable value is skipped; e.g.
        // headerTextColor "#FF0000" tints the title, back and close icons red.
        val cfg = config ?: mCurrentJsHandlerConfigEntity
        cfg?.let {
            if (!it.headerTextColor.isNullOrEmpty()) {
                try {
                    val textColor = Color.parseColor(it.headerTextColor)
                    tvTitle?.setTextColor(textColor)
                    btnBack?.setColorFilter(textColor)
                    ivClose?.setColorFilter(textColor)
                } catch (_: Exception) {
                }
            }
            if (!it.headerBgColor.isNullOrEmpty()) {
                try {
                    val bgColor = Color.parseColor(it.headerBgColor)
                    clTitle?.setBackgroundColor(bgColor)
                } catch (_: Exception) {
                }
            }
            val bar = getImmersionBar().reset()
            if (!it.statusBarBgColor.isNullOrEmpty()) {
                try {
                    val statusBarColor = Color.parseColor(it.statusBarBgColor)
                    bar.statusBarColorInt(statusBarColor)
                } catch (_: Exception) {
                }
            }
            if (!it.statusBarTextColor.isNullOrEmpty()) {
                // Dark status text only when the value is exactly "#000000", ignoring case; "#000"
                // or "black" give light text.
                bar.statusBarDarkFont(it.statusBarTextColor.equals("#000000", ignoreCase = true))
            }
            if (!it.bottomNavBarBgColor.isNullOrEmpty()) {
                try {
                    val navigationBarColor = Color.parseColor(it.bottomNavBarBgColor)
                    bar.navigationBarColorInt(navigationBarColor)
                } catch (_: Exception) {
                }
            }
            if (!it.bottomNavBarTextColor.isNullOrEmpty()) {
                bar.navigationBarDarkIcon(it.bottomNavBarTextColor.equals("#000000", ignoreCase = true))
            }
            if ("1" == mExtendToStatusBar) {
                bar.transparentStatusBar()
            }
        }
        barConfig.init()
    }

    /**
     * A fixed argument title always wins; e.g. with mHeadTitle "Help", onPageFinished passing the
     * page title still shows "Help".
     */
    internal fun updateWebTitle(title: String?) {
        if (mHeadTitle != null) mTvTitle?.text = mHeadTitle
        else mTvTitle?.text = title
    }

    /**
     * 初始化 WebView 的 JS 桥接辅助类。
     */
    private fun initWebViewJsHelper(webView: BridgeWebView, appId: String) {
        // Built once, and only while attached, because it needs requireActivity.
        if (mWebViewJsHelper == null && activity != null) {
            mWebViewJsHelper =
                MiniWebViewJsHelper(
                    requireActivity(),
                    this,
                    webView,
                    appId
                )
        }
    }

    /**
     * Configures a WebView from PreloadWebView, attaches it at index 0 of the ll_webview
     * container, and loads the page only when an app id is present; the urlChangeListener is
     * invoked at the end whichever load path was taken.
     */
    private fun setupWebView(root: View) {
        logOpenTrace("webView create start")
        llWebView = root.findViewById(R.id.ll_webview)
        progressBar = root.findViewById(R.id.progressBar)

        // The WebView comes from a preload holder, so all the settings it needs are applied here
        // instead of being assumed.
        val preWebView = PreloadWebView.getInstance().getWebView(requireActivity())
        ViewUtils.webViewFitSystemFontScale(preWebView)

        preWebView.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            settings.apply {
                useWideViewPort = true
                loadWithOverviewMode = true
                domStorageEnabled = true

                // 关闭数据库能力
                databaseEnabled = false

                cacheMode = WebSettings.LOAD_DEFAULT
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }

        mWebView = preWebView
        logOpenTrace("webView created")

        val ua = mWebView?.settings?.userAgentString ?: ""
        // The marker is appended only when absent, so reusing a WebView whose user agent already
        // carries it does not duplicate it.
        if (!ua.contains("Spark/")) {
            mWebView?.settings?.userAgentString = "$ua Spark/1.0.0"
        }

        if (mWebView != null) {
            mUrl = arguments?.getString(ConstanaKey.URL)
            // mUrl gets the language parameter only when an app id exists; otherwise it stays as
            // passed in the arguments.
            mAppId?.let {
                mUrl = addLanguageParameterIfNeeded(mUrl, DPSDK.dpSdkConfig.language)
                initWebViewJsHelper(mWebView!!, it)
            }
        }

        // The blank monitor is posted in onPageStarted and removed in onReceivedError and
        // cleanupWebView; when it fires, h5_white_screen goes to the global and per-app error
        // listeners.
        mWebView?.setBlankMonitorCallback {
            MiniLogUtils.outerLog("WebView white screen detected")
            activity?.let { act ->
                DPSDK.getGlobalErrorListener()?.onError(JsException("h5_white_screen", "White screen detected"))
                mDPApp?.dpAppLifecycleListener?.onError(act, mDPApp, JsException("h5_white_screen", "White screen detected"), mPageName)
            }
        }

        mWebView?.webViewClient = createWebViewClient()
        mWebView?.webChromeClient = createWebChromeClient(requireActivity())
        llWebView?.addView(mWebView, 0)

        // While a finger is down or moving, the parent is asked not to intercept, so ancestor
        // views do not take over the gesture; up or cancel releases this. Returning false leaves
        // the WebView's own touch handling intact.
        mWebView?.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> v.parent?.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.parent?.requestDisallowInterceptTouchEvent(false)
            }
            false
        }

        mAppId?.let { appId ->
            val rawUrl = mUrl ?: ""

            try {
                // The report page name argument wins; otherwise the URL without its query string
                // is used.
                val reportPageName = arguments?.getString(ConstanaKey.REPORT_PAGE_NAME)
                mPageName =
                    if (reportPageName.isNullOrEmpty()) rawUrl.getUrlWithoutParameters()
                    else reportPageName
                // A non-mini page counts as bridge-ready at once and gets onLaunch here; a mini
                // page waits for jsbReady.
                if (!JsWebConfigUtils.isInMiniConfig(mAppId ?: "", rawUrl)) {
                    mJsbReady = true
                    mDPApp?.dpAppLifecycleListener?.onLaunch(requireActivity(), mDPApp, mPageName)
                    sendCustomEventMsg(JsSendEventEntity("onLaunch", mAppId ?: ""))
                }
            } catch (_: Throwable) {
            }

            // 预加载模板：命中时用 loadDataWithBaseURL 加载，URL 不变
            val config = JsWebConfigUtils.getConfig(appId)
            // Prefetch patterns match by substring, and the first matching pattern wins. E.g.
            // pattern "a/detail" matches a URL containing "a/detail?id=3", and the template key is
            // "detail", read together with the stored config version or "" when none is stored.
            val pattern = config?.prefetchUrls

            if (!pattern.isNullOrEmpty()) {
                // 用 contains 匹配预加载 URL
                val matched = pattern.firstOrNull { p -> rawUrl.contains(p) }

                if (matched != null) {
                    // key 用模板名（最后一段）
                    val templateName = matched.substringAfterLast("/")
                    val version = JsMmkvUtils.getConfigVersion(appId)
                    val html = JsMmkvUtils.getHtmlContent(appId, templateName, version ?: "")

                    if (!html.isNullOrEmpty()) {
                        // Loading the cached HTML with rawUrl as the base URL keeps relative
                        // resources and the document's origin tied to the real URL.
                        mWebLoadStartTimeMs = System.currentTimeMillis()
                        mWebLoadType = "template"
                        logOpenTrace("webView loadDataWithBaseURL start, targetUrl=$rawUrl")
                        // baseUrl 保持原 url
                        mWebView?.loadDataWithBaseURL(
                            /* baseUrl = */ rawUrl,
                            /* data = */ html,
                            /* mimeType = */ "text/html",
                            /* encoding = */ "UTF-8",
                            /* historyUrl = */ null
                        )
                    } else {
                        // 模板没缓存，就走原始 url
                        mWebLoadStartTimeMs = System.currentTimeMillis()
                        // A matching pattern with no cached HTML falls back to the plain URL.
                        mWebLoadType = "url"
                        logOpenTrace("webView loadUrl start(fallback), targetUrl=$rawUrl")
                        mWebView?.loadUrl(rawUrl)
                    }
                } else {
                    // 没命中预加载，走原始 url
                    mWebLoadStartTimeMs = System.currentTimeMillis()
                    mWebLoadType = "url"
                    logOpenTrace("webView loadUrl start(unmatched prefetch), targetUrl=$rawUrl")
                    mWebView?.loadUrl(rawUrl)
                }
            } else {
                // 没有预加载配置，走原始 url
                mWebLoadStartTimeMs = System.currentTimeMillis()
                mWebLoadType = "url"
                logOpenTrace("webView loadUrl start, targetUrl=$rawUrl")
                mWebView?.loadUrl(rawUrl)
            }

            // urlChangeListener 统一在最后（无论模板/原始url都触发）
            rawUrl.getSchemeUrlWithoutParameters().toUrlOrNull()?.let { url ->
                mDPApp?.urlChangeListener?.invoke(requireActivity(), url)
            }
        }
    }

    /**
     * Blanks, then stops, detaches and destroys the WebView. Each risky call runs in runCatching
     * so one failure does not skip the rest, and the finally block drops both references even when
     * an exception escapes.
     */
    private fun cleanupWebView() {
        try {
            val wv = mWebView ?: return
            wv.removeBlankMonitorRunnable()

            // Fragment destroy 时彻底停止页面
            runCatching { wv.loadUrl("about:blank") }
            runCatching { wv.stopLoading() }

            wv.webChromeClient = null
            wv.setOnTouchListener(null)
            wv.removeAllViews()
            (wv.parent as? ViewGroup)?.removeView(wv)

            runCatching { wv.destroy() }

        } catch (_: Exception) {
        } finally {
            mWebViewJsHelper = null
            mWebView = null
        }
    }

    /**
     * The BridgeWebViewClient receives mWebView as it is at call time, so this must run after
     * setupWebView assigns it, as it does.
     */
    private fun createWebViewClient() = object : BridgeWebViewClient(mWebView) {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            logOpenTrace("onPageStarted($mWebLoadType), url=$url")
            val act = activity
            // URLs taken by WebViewSchemeHelper skip page setup; other pages start the blank
            // monitor, get the app id and safe-area values injected, and are marked unfinished.
            if (act != null && !WebViewSchemeHelper.handleScheme(act, url)) {
                mWebView?.postBlankMonitorRunnable()
                setWindowAppId()
                setSafeTop()
                mPageFinished = false
            }
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            activity?.let { act ->
                MiniLogUtils.outerLog("WebView received error: errorCode=$errorCode, failingUrl=$failingUrl")

                // The payload is {"errorCode":…, "errorMsg":…}; org.json removes a key put with a
                // null value, so a null description leaves errorMsg out.
                val jsonObject = JSONObject().apply {
                    put("errorCode", errorCode)
                    put("errorMsg", description)
                }
                sendCustomEventMsg(JsSendEventEntity("onError", mAppId ?: "", jsonObject.toString()))
                DPSDK.getGlobalErrorListener()?.onError(JsException(errorCode.toString(), description ?: ""))
                mDPApp?.dpAppLifecycleListener?.onError(act, mDPApp, JsException(errorCode.toString(), description ?: ""), mPageName)

                // UI
                mWebView?.removeBlankMonitorRunnable()
                // Forces the header visible with an empty title; updateWebTitle still shows
                // mHeadTitle when one is fixed.
                mShowTitle = true
                setTitleLayoutVisible(mShowTitle)
                updateWebTitle("")
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            mPageFinished = true
            setTitleLayoutVisible(mShowTitle)
            updateWebTitle(view?.title)
            val now = System.currentTimeMillis()
            // Measured from the single load start set in setupWebView, which is never reset; e.g.
            // a start of 1000 and now 1350 gives "350ms", and every later navigation counts from
            // that same start.
            val loadCost = if (mWebLoadStartTimeMs > 0L) {
                (now - mWebLoadStartTimeMs).toString() + "ms"
            } else {
                "unknown"
            }
            logOpenTrace("onPageFinished($mWebLoadType), loadCost=$loadCost, url=$url")
            // CSS is injected after every finished page; a null script from buildInjectCssJs skips
            // injection.
            injectCSS()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            try {
                // The listener hears every navigation attempt, including those later consumed by
                // scheme handling; its errors are swallowed.
                url.orEmpty().getSchemeUrlWithoutParameters().toUrlOrNull()?.let { url ->
                    mDPApp?.urlChangeListener?.invoke(requireActivity(), url)
                }
            } catch (_: Throwable) {
            }

            // A URL handled by WebViewSchemeHelper consumes the navigation; the WebView does not
            // load it.
            if (activity?.let {
                    WebViewSchemeHelper.handleScheme(it, url)
                } == true) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onReceivedSslError(webView: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Every SSL error cancels the load; nothing proceeds past a certificate error.
            handler?.cancel()
        }
    }

    private fun createWebChromeClient(activity: FragmentActivity) = JsWebViewFragmentChromeClient(activity, this)

    /**
     * When the back is not intercepted, it first uses web history (goBackOrForward for a positive
     * step count, e.g. "2" gives -2), then closes tracked activities for a positive step count,
     * and otherwise closes its own screen.
     */
    override fun popWebViewBack(steps: String?) {
        // 统一拦截（type=1 表示 button back / JS navigateBack）
        if (shouldInterceptBack(DPSDK.BACK_TYPE_CUSTOM, steps)) return

        if (!isDisableHistoryBack() && mWebView?.canGoBack() == true) {
            if (!steps.isNullOrEmpty()) {
                // A non-numeric step count or one of 0 or less goes back one page.
                val intSteps = steps.toIntOrNull() ?: 0
                if (intSteps > 0) mWebView?.goBackOrForward(-intSteps) else mWebView?.goBack()
                return
            }
            mWebView?.goBack()
            return
        }

        // A non-numeric step count or one of 0 or less acts as the plain back button below.
        if (!steps.isNullOrEmpty() && (steps.toIntOrNull() ?: 0) > 0) {
            try {
                val intSteps = steps.toIntOrNull() ?: 0
                if (intSteps > 0) {
                    val currentMap = JsActivityStackManager.getInstance().activitySet
                    // When fewer activities are tracked than requested, nothing is closed.
                    if (currentMap.size < intSteps) return
                    val keys = currentMap.keys.toTypedArray()
                    // Walks the keys from last to first in the map's iteration order, returning
                    // after index size-steps; e.g. 5 tracked and steps "3" finish indexes 4, 3 and
                    // 2.
                    for (i in keys.indices.reversed()) {
                        val key = keys[i]
                        val act = currentMap[key]
                        if (act != null && !act.isFinishing) {
                            act.finish()
                        }
                        if (i == keys.size - intSteps) return
                    }
                }
            } catch (e: Exception) {
                // A failure during the stack walk falls back to the plain close path.
                activity?.let {
                    if (getActivity() is JsWebViewActivity) it.finish()
                    else mDPApp?.navigationBackInterceptListener?.onBackIntercept(
                        it, mUrl?.toUrlOrNull(), DPSDK.BACK_TYPE_CUSTOM, null
                    )
                }
            }
            return
        }

        // 点击返回按钮走 button back catch
        activity?.let {
            // Plain back: finish the hosting JsWebViewActivity, or hand a custom back to the host
            // listener.
            if (getActivity() is JsWebViewActivity) it.finish()
            else mDPApp?.navigationBackInterceptListener?.onBackIntercept(
                it, mUrl?.toUrlOrNull(), DPSDK.BACK_TYPE_CUSTOM, null
            )
        }
    }

    /**
     * Updates flags from the merged config. Bar styling is applied now only if the page has
     * finished, since otherwise onPageFinished applies it; icons change only while the header is
     * shown; the safe top is re-injected because extendToStatusBar may have changed.
     */
    override fun updatePageSetting(config: JsHandlerConfigEntity) {
        val mergedConfig = mergePageSettingConfig(config)
        mCurrentJsHandlerConfigEntity = mergedConfig
        mExtendToStatusBar = mergedConfig.extendToStatusBar
        mShowTitle = mergedConfig.hideHead != "1"
        updateWebTitle(mWebView?.title)
        if (mPageFinished) {
            setTitleLayoutVisible(mShowTitle, mergedConfig)
        }
        if (mShowTitle) {
            view?.findViewById<View>(R.id.btn_back)?.visibility =
                if (mergedConfig.showBackIcon == "0") View.GONE else View.VISIBLE
            view?.findViewById<View>(R.id.iv_base_title_close)?.visibility =
                if (mergedConfig.showCloseIcon == "1" || mergedConfig.showCloseMiniAppIcon == "1") View.VISIBLE else View.GONE
        }
        setSafeTop()
    }

    /**
     * Merges through maps: an incoming null or empty string keeps the current value. E.g. current
     * hideHead "1" with incoming "" stays "1", and incoming "0" becomes "0". With no current
     * config, or when conversion back fails, the incoming config is returned unmerged.
     */
    private fun mergePageSettingConfig(config: JsHandlerConfigEntity): JsHandlerConfigEntity {
        val currentConfig = mCurrentJsHandlerConfigEntity ?: return config
        val totalMap = mutableMapOf<String, Any?>()
        JsonUtil.objectToMap(currentConfig)?.forEach { (key, value) ->
            totalMap[key] = value
        }
        JsonUtil.objectToMap(config)?.forEach { (key, value) ->
            if (value == null) return@forEach
            if (value !is String || value.isNotEmpty()) {
                totalMap[key] = value
            }
        }
        return JsonUtil.mapToObject(totalMap, JsHandlerConfigEntity::class.java) ?: config
    }

    /**
     * The mini-page handshake sends onLaunch then onResume and sets mJsbReady so later resumes
     * pass; while detached nothing happens and the flag stays false.
     */
    override fun jsbReady() {
        logOpenTrace("jsbReady")
        activity?.let { act ->
            mDPApp?.dpAppLifecycleListener?.onLaunch(act, mDPApp, mPageName)
            sendCustomEventMsg(JsSendEventEntity("onLaunch", mAppId ?: ""))
            mDPApp?.dpAppLifecycleListener?.onResume(act, mDPApp, mPageName)
            sendCustomEventMsg(JsSendEventEntity("onResume", mAppId ?: ""))

            mJsbReady = true
        }
    }

    /**
     * Fills empty fields of the stored entity in place with defaults or values read from the
     * current UI, so later reads and merges see them as set; it returns null when no config was
     * ever stored.
     */
    override fun getCurrentJsHandlerConfigEntity(): JsHandlerConfigEntity? {
        mCurrentJsHandlerConfigEntity?.let { entity ->
            if (entity.showBackIcon.isNullOrEmpty()) entity.showBackIcon = "1"
            if (entity.showCloseIcon.isNullOrEmpty()) entity.showCloseIcon = "0"
            if (entity.extendToStatusBar.isNullOrEmpty()) entity.extendToStatusBar = "0"
            if (entity.statusBarBgColor.isNullOrEmpty()) {
                entity.statusBarBgColor = activity?.let { ColorUtils.getHexColorString(it, mThemeColor) }
            }
            if (entity.statusBarTextColor.isNullOrEmpty()) {
                val barParams = getImmersionBar().barParams
                entity.statusBarTextColor = if (barParams.statusBarDarkFont) "#000000" else "#ffffff"
            }
            if (entity.headerTextColor.isNullOrEmpty()) {
                mTvTitle?.let { textView ->
                    entity.headerTextColor = ColorUtils.toHexColorNoAlpha(textView.currentTextColor)
                }
            }
            if (entity.headerBgColor.isNullOrEmpty()) {
                entity.headerBgColor = activity?.let { ColorUtils.getHexColorString(it, mThemeColor) }
            }
            if (entity.statusBarBgColor.isNullOrEmpty()) {
                entity.statusBarBgColor = activity?.let { ColorUtils.getHexColorString(it, mThemeColor) }
            }
            if (entity.bottomNavBarTextColor.isNullOrEmpty()) {
                val barParams = getImmersionBar().barParams
                entity.bottomNavBarTextColor =
                    if (barParams.navigationBarDarkIcon) "#000000" else "#ffffff"
            }
            if (entity.bottomNavBarBgColor.isNullOrEmpty()) {
                val barParams = getImmersionBar().barParams
                entity.bottomNavBarBgColor = ColorUtils.toHexString(barParams.navigationBarColor)
            }
        }
        return mCurrentJsHandlerConfigEntity
    }

    /**
     * The data map is serialized to a JSON string that becomes the event's payload.
     */
    override fun sendLifecycleEvent(eventName: String, data: Map<String, Any?>) {
        sendCustomEventMsg(
            JsSendEventEntity(
                eventName,
                mAppId ?: "",
                JsonUtil.toJson(data)
            )
        )
    }

    // ===== 内部工具 =====
    private fun setWindowAppId() {
        val safeAppId = sanitizeAppId(mAppId)
        // JSONObject.quote produces a JSON string literal, so quotes or backslashes in the id stay
        // inside the assigned string.
        val quotedAppId = JSONObject.quote(safeAppId)
        mWebView?.evaluateJavascript("window.__dp_miniApp_id = $quotedAppId;", null)
    }

    private fun sanitizeAppId(raw: String?): String? {
        return JsWebViewSharedLogic.sanitizeAppId(raw)
    }

    /**
     * Sets the --custom-safe-area-inset-top CSS variable on :root and window.dpSafeAreaInsets.
     * Kotlin prints the Float with a decimal point, so a 24 CSS-pixel notch gives "24.0px" and the
     * non-extended case gives "0.0px". It runs at page start and after updatePageSetting.
     */
    private fun setSafeTop() {
        try {
            activity?.let { act ->
                val notchHeight = if ("1" == mExtendToStatusBar) {
                    NotchUtils.physicalToCssPixels(act, NotchUtils.getNotchHeight(act.applicationContext))
                } else 0f
                mWebView?.loadUrl(
                    "javascript:document.querySelector(':root')&&document.querySelector(':root').style.setProperty('--custom-safe-area-inset-top', '" +
                        notchHeight + "px');" +
                        // 提供 window.dpSafeAreaInsets（包含 top 字段）
                        "window.dpSafeAreaInsets={top:'" + notchHeight + "px',right:'0px',bottom:'0px',left:'0px'};void(0);"
                )
            }
        } catch (_: Throwable) {
        }
    }

    private fun injectCSS() {
        try {
            val js = JsWebViewSharedLogic.buildInjectCssJs(
                mAppId,
                mUrl
            ) ?: return
            // Runs in the current document with no result callback; any exception is swallowed.
            mWebView?.evaluateJavascript(js, null)
        } catch (_: Exception) {
        }
    }

    private fun logOpenTrace(stage: String) {
        // Every trace carries the app id and the open start time taken from the arguments, or 0
        // when none was given.
        JsWebViewSharedLogic.logOpenTrace(mAppId, mOpenStartTimeMs, stage)
    }

    /**
     * 根据 DPSDK 配置的 language，按需在 URL 后添加语言参数
     */
    private fun addLanguageParameterIfNeeded(url: String?, language: String): String? {
        return JsWebViewSharedLogic.addLanguageParameterIfNeeded(url, language)
    }

    private fun sendCustomEventMsg(jsSendEventEntity: JsSendEventEntity) {
        // Sent to the DPSDK.SEND_MSG_HANDLER_NAME handler with no response callback; nothing is
        // sent while mWebView is null.
        val jsonStr = JsonUtil.toJson(jsSendEventEntity)
        mWebView?.send(DPSDK.SEND_MSG_HANDLER_NAME, jsonStr, null)
    }

    /**
     * 记录安全错误日志，并通过 globalErrorListener 与生命周期监听透出
     */
    private fun reportSecurityError(step: String, code: String, msg: String) {
        // Always logged; the listeners are notified only while attached.
        MiniLogUtils.outerLog("Security error: step=$step, code=$code, msg=$msg")
        activity?.let { act ->
            DPSDK.getGlobalErrorListener()?.onError(JsException(code, msg))
            mDPApp?.dpAppLifecycleListener?.onError(act, mDPApp, JsException(code, msg), mPageName)
        }
    }

    /**
     * Shows at most one dialog at a time. The Exit listener is attached in onShow, after the
     * button exists; replacing the button's click listener there stops AlertDialog's automatic
     * dismiss, so the dialog stays up unless the host dismisses it.
     */
    private fun showSecurityBlockDialog(step: String, code: String, msg: String) {
        if (isSecurityBlocked) return
        val act = activity ?: return
        isSecurityBlocked = true

        val title = "Security Alert"
        val message = """
        Abnormal environment detected. To protect your account and transactions, operations on this page are restricted.
        Please exit and check your device environment or contact support.
    """.trimIndent()

        securityDialog = AlertDialog.Builder(act)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Exit", null)
            .create()

        securityDialog?.setOnShowListener {
            val dm = act.resources.displayMetrics
            val margin = ViewUtils.dip2px(requireContext(), 15f)
            // Screen width minus a 15dp margin on each side; e.g. 1080px at density 3 gives 1080 -
            // 90 = 990px.
            val widthPx = dm.widthPixels - margin * 2
            securityDialog?.window?.setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)

            securityDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                if (securityDialog == null) return@setOnClickListener
                val app = mDPApp
                val handled = app?.securityDialogListener
                    ?.onPositiveClick(act, app, step, code, msg) ?: false

                // When no host listener reports the click as handled, every tracked activity is
                // finished.
                if (!handled) {
                    try {
                        JsActivityStackManager.getInstance().finishAllActivities()
                    } catch (_: Throwable) {
                    }
                }
            }
        }

        // dismiss 回调
        securityDialog?.setOnDismissListener {
            // The block flag clears on any dismiss; the host's onDismiss is skipped once
            // onDestroyView has already cleared the dialog reference.
            isSecurityBlocked = false

            val app = mDPApp
            if (app != null) {
                if (securityDialog == null) return@setOnDismissListener
                app.securityDialogListener?.onDismiss(
                    act, app,
                    step, code, msg
                )
            }
        }

        securityDialog?.show()
    }

    companion object {
        /**
         * Always stores a config entity, an empty one when none is passed, so initConfigTitle gets
         * a non-null config; a non-null title becomes the fixed header text.
         */
        @JvmStatic
        fun instance(
            url: String?,
            config: JsHandlerConfigEntity? = null,
            appId: String,
            title: String? = null,
            reportPageName: String? = null
        ): JsWebViewFragment = JsWebViewFragment().apply {
            arguments = Bundle().apply {
                putString(ConstanaKey.URL, url)
                if (config != null) putParcelable(ConstanaKey.BUNDLE_KEY_CONFIG, config)
                else putParcelable(ConstanaKey.BUNDLE_KEY_CONFIG, JsHandlerConfigEntity())
                putString(ConstanaKey.APP_ID, appId)
                putString(ConstanaKey.TITLE, title)
                putString(ConstanaKey.REPORT_PAGE_NAME, reportPageName)
            }
        }
    }
}
