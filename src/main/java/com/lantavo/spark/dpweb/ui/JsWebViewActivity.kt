/*
 * Shows a web page or mini app in a preloaded BridgeWebView under a native title bar. The bar's
 * look and its back and close behaviour come from a JsHandlerConfigEntity passed in the launch
 * intent and later merged with updates from the page. onCreate reads the intent extras, schedules
 * an environment safety check for when the activity starts, styles the header and calls
 * setupWebView, which configures the WebView, loads either a cached HTML template or the plain
 * URL, and installs the WebViewClient. Launch, resume, pause, close and error go to the app's
 * DPApp listener and also to the page as JSON bridge events; pages listed in the mini config wait
 * for jsbReady before their first launch and resume. Back requests go through shouldInterceptBack,
 * then WebView history, then native activity closing. In debug builds each page start opens a new
 * session id that tags delayed first-paint and script-timing probes, so results that belong to an
 * earlier page are dropped.
 */
package com.lantavo.spark.dpweb.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope

import com.lantavo.spark.dpweb.BridgeWebView
import com.lantavo.spark.dpweb.BridgeWebViewClient
import com.lantavo.spark.dpweb.BuildConfig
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

import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity passes itself to MiniWebViewJsHelper as its host, so the bridge helper can reach
 * back into methods such as popWebViewBack, updatePageSetting and jsbReady.
 */
class JsWebViewActivity : BaseWebViewActivity(), View.OnClickListener, MiniWebViewHost {

    private var llWebView: LinearLayout? = null
    private var mWebView: BridgeWebView? = null
    /**
     * Read from the intent in setupWebView and, when an appId is present, rewritten with the SDK
     * language parameter; back interception and the mini-config checks in onResume use this
     * rewritten value.
     */
    private var mUrl: String? = null
    private var mAppId: String? = null
    private var mWebViewJsHelper: MiniWebViewJsHelper? = null
    /**
     * Title taken from the launch intent; once it is non-null, updateWebTitle shows it instead of
     * any page title.
     */
    private var mHeadTitle: String? = null

    private var mShowTitle = true // 是否显示原生标题
    /**
     * "1" lets content draw under a transparent status bar and passes the status bar height to the
     * page as its top safe-area inset; any other value keeps an opaque bar and an inset of zero.
     */
    private var mExtendToStatusBar: String? = null // 内容是否延伸到状态条下
    /**
     * The config currently applied: initConfigTitle sets it, updatePageSetting replaces it with a
     * merged copy, and getCurrentJsHandlerConfigEntity fills its empty fields in place.
     */
    private var mCurrentJsHandlerConfigEntity: JsHandlerConfigEntity? = null
    /**
     * Holds a color resource id, not a color int; ImmersionBar receives it as a resource, and
     * ColorUtils.getHexColorString converts it when a hex string has to be reported.
     */
    private var mThemeColor = R.color.color_white // 导航条颜色、状态栏颜色
    private var mDPApp: DPApp? = null

    var progressBar: ProgressBar? = null
    private var mTvTitle: TextView? = null
    /**
     * False between onPageStarted and onPageFinished; while it is false, updatePageSetting leaves
     * bar styling to onPageFinished.
     */
    private var mPageFinished = true
    /**
     * True once the page can receive lifecycle events. Pages outside the mini config set it at
     * once in setupWebView; other pages set it in jsbReady, and onResume forwards resume for those
     * pages only after that.
     */
    private var mJsbReady = false

    private var securityDialog: AlertDialog? = null
    /**
     * True while the security block dialog is showing; every back path then returns early, and a
     * second dialog is refused.
     */
    private var isSecurityBlocked: Boolean = false

    /**
     * Lets the first onResume skip the resume-time checks, because the coroutine started in
     * onCreate already runs the full ensureSafe check.
     */
    private var isFirstCheckSafe = true

    /**
     * Page name passed to the DPApp lifecycle listener; setupWebView fills it from
     * REPORT_PAGE_NAME, or from the URL without parameters when that extra is empty.
     */
    private var mPageName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_js_web)
        // 启动时间
        mOpenStartTimeMs = intent?.extras?.getLong(ConstanaKey.OPEN_START_TIME_MS, 0L) ?: 0L
        logOpenTrace("activity onCreate")
        // The appId is sanitized before it is used as the key for DPSDK.getDPApp, config lookups
        // and the helper.
        mAppId = sanitizeAppId(intent?.getStringExtra(ConstanaKey.APP_ID))
        mDPApp = mAppId?.let {
            DPSDK.getDPApp(it)
        }
        // Must run after mDPApp is resolved, because the theme color is read from the app's
        // config.
        initImmersionBar()
        // The check waits until the activity is started. On failure the mapper supplies the step,
        // code and message used for both the error report and the dialog. An exception thrown by
        // the check itself is swallowed by runCatching and leaves the page usable.
        lifecycleScope.launchWhenStarted {
            runCatching {
                val safe = SecurityProtector.ensureSafe(applicationContext)
                if (!safe) {
                    val (step, code, msg) = SecurityErrorMapper.mapSecurityFailure(applicationContext)
                    reportSecurityError(step, code, msg)
                    showSecurityBlockDialog(step, code, msg)
                    return@launchWhenStarted
                }
            }
        }

        val headerView = findViewById<View>(R.id.constraint_title)
        val backBtn = findViewById<AppCompatImageView>(R.id.btn_back)
        // For right-to-left SDK languages the header is laid out RTL and the back arrow is
        // mirrored with scaleX -1 so it points the other way.
        if (isRtlLanguage(DPSDK.dpSdkConfig.language)) {
            // 右到左语言
            headerView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            backBtn?.scaleX = -1f
        } else {
            //其他从左到右语言
            headerView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
            backBtn?.scaleX = 1f
        }

        mTvTitle = findViewById(R.id.tv_title)
        runCatching {
            // Typeface and size set on the app take precedence over the SDK defaults; a null
            // leaves the layout's value, and any failure is ignored.
            val typeface = mDPApp?.titleTypeface ?: DPSDK.getTitleTypeface()
            typeface?.let { mTvTitle?.typeface = it }
            val sizeSp = mDPApp?.titleTextSizeSp ?: DPSDK.getTitleTextSizeSp()
            sizeSp?.let { mTvTitle?.setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
        }.onFailure { }
        findViewById<View>(R.id.btn_back).setOnClickListener(this)
        findViewById<View>(R.id.iv_base_title_close).setOnClickListener(this)
        // 初始化配置
        initConfigTitle(intent?.getParcelableExtra<JsHandlerConfigEntity>(ConstanaKey.BUNDLE_KEY_CONFIG))
        setupWebView()
        logOpenTrace("activity views ready")
    }

    /**
     * 页面可见
     */
    override fun onResume() {
        super.onResume()
        // 向 WebView 模拟一次按下、移动、抬起的触摸事件
        try {
            // Sends a synthetic down, a 1-pixel move and an up at the WebView's left edge and half
            // its height. All three share one timestamp and are recycled after dispatch, and any
            // failure is swallowed. The touch listener set in setupWebView also sees them, so
            // parent interception ends up allowed again.
            mWebView?.let { webView ->
                val downTime = SystemClock.uptimeMillis()
                val eventTime = SystemClock.uptimeMillis()
                val y = webView.height / 2f

                val downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0f, y, 0)
                webView.dispatchTouchEvent(downEvent)

                val moveEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, 0f, y + 1, 0)
                webView.dispatchTouchEvent(moveEvent)

                val upEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0f, y + 1, 0)
                webView.dispatchTouchEvent(upEvent)

                downEvent.recycle()
                moveEvent.recycle()
                upEvent.recycle()
            }
        } catch (_: Exception) { }
        // Pages outside the mini config get onResume on every resume. Mini-config pages get it
        // only after mJsbReady, because before that jsbReady itself sends onLaunch and onResume.
        if (JsWebConfigUtils.isInMiniConfig(mAppId ?: "", mUrl ?: "").not()) {
            mDPApp?.let { it.dpAppLifecycleListener?.onResume(this, it, mPageName) }
            sendCustomEventMsg(
                JsSendEventEntity(
                    "onResume", mAppId ?: ""
                )
            )
        } else {
            if (mJsbReady) {
                mDPApp?.let { it.dpAppLifecycleListener?.onResume(this, it, mPageName) }
                sendCustomEventMsg(
                    JsSendEventEntity(
                        "onResume", mAppId ?: ""
                    )
                )
            }
        }

        // Skipped on the first resume. Later returns to the foreground re-run the hook/debug check
        // and the process-injection check, stopping at the first failure with the same report and
        // dialog used in onCreate.
        if (!isFirstCheckSafe) {
            // 非首次回到前台，才进行必须阻断的两项检查
            lifecycleScope.launchWhenResumed {
                runCatching {
                    val ctx = applicationContext

                    if (!SecurityProtector.preventHookAndDebug(ctx)) {
                        val (code, msg) = SecurityErrorMapper.mapHookAndDebugFailure(ctx)
                        reportSecurityError("preventHookAndDebug", code, msg)
                        showSecurityBlockDialog("preventHookAndDebug", code, msg)
                        return@launchWhenResumed
                    }

                    if (!SecurityProtector.preventProcessInjection(ctx)) {
                        val (code, msg) = SecurityErrorMapper.mapProcessInjectionFailure(ctx)
                        reportSecurityError("preventProcessInjection", code, msg)
                        showSecurityBlockDialog("preventProcessInjection", code, msg)
                        return@launchWhenResumed
                    }
                }
            }
        }

        // Cleared after the first pass, so only later resumes run these checks.
        isFirstCheckSafe = false
    }

    /**
     * 页面不可见
     */
    override fun onPause() {
        // Pause goes to the listener and the page every time, unlike resume, which waits for
        // mJsbReady on mini-config pages.
        super.onPause()
        mDPApp?.let { it.dpAppLifecycleListener?.onPause(this, it, mPageName) }
        sendCustomEventMsg(
            JsSendEventEntity(
                "onPause",
                mAppId ?: ""
            )
        )
    }

    /**
     * 页面销毁
     */
    override fun onDestroy() {
        // The dialog is closed and its flag reset first. onClose is sent before cleanupWebView,
        // because cleanupWebView nulls mWebView and sendCustomEventMsg would then send nothing.
        securityDialog?.dismiss()
        securityDialog = null
        isSecurityBlocked = false
        mDPApp?.let { it.dpAppLifecycleListener?.onClose(this, it, mPageName) }
        sendCustomEventMsg(
            JsSendEventEntity(
                "onClose",
                mAppId ?: ""
            )
        )
        cleanupWebView()
        super.onDestroy()
    }

    /**
     * 组件点击事件
     */
    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.btn_back -> {
                popWebViewBack()
            }

            R.id.iv_base_title_close -> {
                // With showCloseMiniAppIcon "1", the close button finishes every activity tracked
                // by JsActivityStackManager and then this one; with any other value it finishes
                // only this page.
                if (mCurrentJsHandlerConfigEntity?.showCloseMiniAppIcon == "1") {
                    // 如果点击所有小程序关闭，代表关闭所有页面打开的小程序、原生
                    runCatching {
                        JsActivityStackManager.getInstance().finishAllActivities()
                        finish()
                    }
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * "1" makes back skip WebView history, so a back press goes straight to native handling.
     */
    private fun isDisableHistoryBack(): Boolean {
        return mCurrentJsHandlerConfigEntity?.disableHistoryBack == "1"
    }

    /**
     * "1" swallows system back (BACK_TYPE_SYSTEM) in shouldInterceptBack; the title-bar back
     * button, which uses BACK_TYPE_CUSTOM, is not blocked by it.
     */
    fun isDisableBackGesture(): Boolean {
        return mCurrentJsHandlerConfigEntity?.disableBackGesture == "1"
    }

    /**
     * 处理后退键
     */
    override fun onBackPressed() {
        // Checked in this order: interception, then WebView history unless it is disabled, then
        // the default activity back.
        if (shouldInterceptBack(DPSDK.BACK_TYPE_SYSTEM)) return
        if (!isDisableHistoryBack()) {
            if (mWebView?.canGoBack() == true) {
                mWebView?.goBack()
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * Returns true to swallow a back request. The DPApp intercept listener is asked only when the
     * back would leave this page. For example, when disableHistoryBack is "1" and history exists,
     * the history check is skipped and the listener decides.
     */
    private fun shouldInterceptBack(backType: Int, steps: String? = null): Boolean {
        // 安全拦截弹窗已展示时，拦截后退键防止跳过安全检测
        if (isSecurityBlocked) return true

        // 禁用侧滑返回
        if (backType == DPSDK.BACK_TYPE_SYSTEM && isDisableBackGesture()) return true

        // Without a parsable mUrl there is nothing to pass to the listener, so the back goes
        // ahead.
        val currentUrl = mUrl?.toUrlOrNull() ?: return false
        if (!isDisableHistoryBack() && mWebView?.canGoBack() == true) return false
        val dpApp = mDPApp ?: return false
        // steps is forwarded unchanged; it is null for system back, and a null listener result
        // counts as not intercepted.
        return dpApp.navigationBackInterceptListener?.onBackIntercept(this, currentUrl, backType, steps) == true
    }

    /**
     * Builds the ImmersionBar bound to this activity; the bar setup code and
     * getCurrentJsHandlerConfigEntity, which reads its barParams, both go through it.
     */
    fun getImmersionBar(): ImmersionBar {
        return ImmersionBar.with(this)
    }

    /**
     * 初始化沉浸式
     */
    fun initImmersionBar() {
        // Falls back to the white color resource when the app, or its config, gives no theme
        // color.
        mThemeColor = mDPApp?.dpAppConfig?.themeColor ?: R.color.color_white
        getImmersionBar()
            .reset()
            .keyboardEnable(true)
            .statusBarColor(mThemeColor)
            .navigationBarColor(mThemeColor)
            .init()
    }

    /**
     * A null config leaves the defaults in place. hideHead "1" hides the header; otherwise the
     * back button is hidden only by showBackIcon "0", and the close button is shown only when
     * showCloseIcon or showCloseMiniAppIcon is "1".
     */
    private fun initConfigTitle(config: JsHandlerConfigEntity?) {
        mCurrentJsHandlerConfigEntity = config
        config?.let {
            mExtendToStatusBar = config.extendToStatusBar
            if (it.hideHead == "1") {
                mShowTitle = false
                setTitleLayoutVisible(mShowTitle)
            } else {
                mShowTitle = true
                setTitleLayoutVisible(mShowTitle)
                // 后退键
                findViewById<View>(R.id.btn_back)?.visibility =
                    if (it.showBackIcon == "0") View.GONE else View.VISIBLE
                // 关闭键
                findViewById<View>(R.id.iv_base_title_close)?.visibility =
                    if ("1" == it.showCloseIcon || "1" == it.showCloseMiniAppIcon) View.VISIBLE else View.GONE
                // 标题
                mHeadTitle = intent?.getStringExtra(ConstanaKey.TITLE)
                updateWebTitle(mHeadTitle)
            }
        }
    }

    fun setTitleLayoutVisible(
        visible: Boolean,
        config: JsHandlerConfigEntity? = null
    ) {
        // The builder is reset on every call so colors from earlier calls do not carry over; all
        // settings made below take effect in the final init.
        val immersionBar = getImmersionBar()
            .reset()
            .keyboardEnable(true)
        // The extended mode makes the status bar transparent and calls no init here; the branch
        // below initializes once with the theme color, and both then pass through the overrides.
        if ("1" == mExtendToStatusBar) {
            // 沉浸式状态栏（全面屏）
            immersionBar
                .transparentStatusBar()
                .navigationBarColor(mThemeColor)
        } else {
            // With the header shown, the bars only take the theme color. With it hidden,
            // fitsSystemWindows pads the content so the page starts below the status bar instead
            // of behind it.
            if (mShowTitle) {
                //使用该属性,必须指定状态栏颜色,不然状态栏透明,very very 丑陋
                immersionBar
                    .barColor(mThemeColor)
                    .statusBarDarkFont(true)
                    .init()
            } else {
                //使用该属性,必须指定状态栏颜色,不然状态栏透明,very very 丑陋
                immersionBar
                    .barColor(mThemeColor)
                    .statusBarDarkFont(true)
                    .fitsSystemWindows(true)
                    .init()
            }
        }

        val clTitle = findViewById<View>(R.id.constraint_title)
        val btnBack = findViewById<AppCompatImageView>(R.id.btn_back)
        val btnClose = findViewById<AppCompatImageView>(R.id.iv_base_title_close)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        // The visible argument only toggles the header view; the bar styling above follows
        // mShowTitle and mExtendToStatusBar.
        clTitle?.visibility = if (visible) View.VISIBLE else View.GONE

        // 使用传入的导航配置，未传入时使用当前配置（只在有值时覆盖）
        (config ?: mCurrentJsHandlerConfigEntity)?.let {
            // 应用标题文字颜色
            if (!it.headerTextColor.isNullOrEmpty()) {
                try {
                    // Color.parseColor throws on malformed strings; each color is caught on its
                    // own, so one bad value leaves only that element unchanged.
                    val textColor = Color.parseColor(it.headerTextColor)
                    tvTitle?.setTextColor(textColor)
                    btnBack?.setColorFilter(textColor)
                    btnClose?.setColorFilter(textColor)
                } catch (e: Exception) { /* ignore */
                }
            }

            // 应用标题背景颜色
            if (!it.headerBgColor.isNullOrEmpty()) {
                try {
                    val headerBgColorInt = Color.parseColor(it.headerBgColor)
                    clTitle?.setBackgroundColor(headerBgColorInt)
                } catch (e: Exception) { /* ignore */
                }
            }

            // 应用状态栏背景颜色
            if (!it.statusBarBgColor.isNullOrEmpty()) {
                try {
                    val barColorInt = Color.parseColor(it.statusBarBgColor)
                    immersionBar.statusBarColorInt(barColorInt)
                } catch (e: Exception) { /* ignore */
                }
            }

            // 应用状态栏文字颜色
            if (!it.statusBarTextColor.isNullOrEmpty()) {
                // 如果颜色是黑色，使用深色字体；否则使用浅色字体
                val isDarkFont = it.statusBarTextColor.equals("#000000", ignoreCase = true)
                // Only "#000000", in any case, gives a dark status-bar font; "#000" or "#111111"
                // give a light one.
                immersionBar.statusBarDarkFont(isDarkFont)
            }

            // 应用底部导航栏背景颜色
            if (!it.bottomNavBarBgColor.isNullOrEmpty()) {
                try {
                    val navBarColor = Color.parseColor(it.bottomNavBarBgColor)
                    immersionBar.navigationBarColorInt(navBarColor)
                } catch (e: Exception) { /* ignore */
                }
            }

            // 应用底部导航栏图标颜色
            if (!it.bottomNavBarTextColor.isNullOrEmpty()) {
                // 如果颜色是黑色，使用深色图标；否则使用浅色图标
                val isDarkIcon = it.bottomNavBarTextColor.equals("#000000", ignoreCase = true)
                // The same rule applies to the navigation-bar icons: only "#000000" makes them
                // dark.
                immersionBar.navigationBarDarkIcon(isDarkIcon)
            }

            // 应用透明状态栏(全面屏)
            if ("1" == mExtendToStatusBar) {
                // Applied again after the color overrides so the bar stays transparent even when
                // statusBarBgColor set a color above.
                immersionBar.transparentStatusBar()
            }
        }
        immersionBar.init()
    }

    /**
     * 更新页面标题
     */
    fun updateWebTitle(title: String?) {
        // An intent title always wins: with the extra "Pay" and the page title "Checkout", the
        // header shows "Pay". The argument is shown only when no title extra was given.
        mHeadTitle?.let { mTvTitle?.text = it } ?: run {
            mTvTitle?.text = title
        }
    }

    private fun initWebViewJsHelper(webView: BridgeWebView, appId: String) {
        // Created once; later calls keep the first instance, which is bound to the first WebView
        // and appId.
        if (mWebViewJsHelper == null) {
            mWebViewJsHelper = MiniWebViewJsHelper(
                this,
                this,
                webView,
                appId,
            )
        }
    }

    private fun setupWebView() {
        logOpenTrace("webView create start")
        llWebView = findViewById(R.id.ll_webview)
        progressBar = findViewById(R.id.progressBar)

        // The instance comes from PreloadWebView, and the following lines use !! on the assumption
        // that it is non-null.
        mWebView = PreloadWebView.getInstance().getWebView(this)
        ViewUtils.webViewFitSystemFontScale(mWebView!!) // 禁用系统文字大小
        mWebView!!.overScrollMode = View.OVER_SCROLL_NEVER
        mWebView!!.settings.apply {
            // Wide viewport with overview mode fits the page to the screen width; DOM storage is
            // on and the database API is off.
            useWideViewPort = true
            loadWithOverviewMode = true
            domStorageEnabled = true
            databaseEnabled = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        mWebView!!.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        logOpenTrace("webView created")

        // 配置 UA
        val currentUA = mWebView?.settings?.userAgentString ?: ""
        // The suffix is appended only once, so a reused preloaded WebView that already carries it
        // keeps the same user agent.
        if (!currentUA.contains("Spark/")) {
            val newUA = "$currentUA Spark/1.0.0"
            mWebView?.settings?.userAgentString = newUA
        }

        // 加载 URL
        if (mWebView != null) {
            mUrl = intent?.getStringExtra(ConstanaKey.URL)
            // The language parameter and the JS helper apply only when an appId is present;
            // without one, mUrl stays as it came in the intent.
            mAppId?.let { appId ->
                // 添加语言参数
                mUrl = addLanguageParameterIfNeeded(mUrl, DPSDK.dpSdkConfig.language)
                initWebViewJsHelper(mWebView!!, appId)
            }
        }

        // 初始化白屏检测并设置回调
        mWebView?.setBlankMonitorCallback {
            // When the blank-screen monitor fires, the same "h5_white_screen" JsException goes to
            // the global error listener and to the app's lifecycle listener.
            MiniLogUtils.outerLog("WebView white screen detected")
            DPSDK.getGlobalErrorListener()?.onError(
                JsException(
                    "h5_white_screen",
                    "White screen detected"
                )
            )
            mDPApp?.let { it.dpAppLifecycleListener?.onError(this, it, JsException("h5_white_screen", "White screen detected"), mPageName) }
        }

        // 设置 WebViewClient
        mWebView?.webViewClient = createWebViewClient()
        // 设置 WebChromeClient
        mWebView?.webChromeClient = createWebChromeClient()

        // Inserted as the first child of ll_webview, ahead of any views already in that layout.
        llWebView?.addView(mWebView, 0)
        // While a finger is down or moving, parents are asked not to intercept, so an enclosing
        // scroll container does not take the gesture; up or cancel releases that.
        mWebView?.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE -> v.parent?.requestDisallowInterceptTouchEvent(true)

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> v.parent?.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false leaves the event to the WebView's own handling.
            false
        }
        // A page opened without an appId (DPSDK.openWebview) loads its URL too, without the JS helper.
        (mAppId ?: "").let { appId ->
            val url = mUrl ?: ""
            runCatching {
                // An empty or missing REPORT_PAGE_NAME falls back to the URL without parameters.
                mPageName = intent?.getStringExtra(ConstanaKey.REPORT_PAGE_NAME).orEmpty().ifEmpty { url.getUrlWithoutParameters() }
                // Pages outside the mini config count as bridge-ready at once and get onLaunch
                // here; mini-config pages get it from jsbReady instead.
                if (JsWebConfigUtils.isInMiniConfig(mAppId ?: "", url).not()) {
                    mJsbReady = true
                    mDPApp?.let { it.dpAppLifecycleListener?.onLaunch(this, it, mPageName) }
                    sendCustomEventMsg(JsSendEventEntity("onLaunch", mAppId ?: ""))
                }
            }.onFailure { }

            // 1) 读取配置
            val config = JsWebConfigUtils.getConfig(appId)
            // With no prefetch list for this appId, the page always loads by URL.
            val prefetchUrls = config?.prefetchUrls
            if (!prefetchUrls.isNullOrEmpty()) {
                // 2) 判断是否命中预取
                val shouldUseTemplate =
                    prefetchUrls.find { prefetchUrl ->
                        url.contains(prefetchUrl)
                    }
                // The first prefetch entry that appears as a substring of the URL selects the
                // template, and its file name is the text after the last slash, so
                // "a/b/index.html" gives "index.html".
                if (shouldUseTemplate != null) {
                    val fileName = shouldUseTemplate.substringAfterLast("/")
                    val configVersion = JsMmkvUtils.getConfigVersion(appId)
                    // Cached HTML is looked up by appId, file name and config version, with an
                    // empty version when none is stored; a missing entry becomes "" and falls back
                    // to loadUrl.
                    val content = JsMmkvUtils.getHtmlContent(appId, fileName, configVersion ?: "") ?: ""
                    if (content.isNotEmpty()) {
                        mWebLoadStartTimeMs = System.currentTimeMillis()
                        mWebLoadType = "template"
                        logOpenTrace("webView loadDataWithBaseURL start, targetUrl=$url")
                        // Passing the real URL as the base URL keeps relative paths and the page
                        // origin on the target address while the HTML itself comes from the cache.
                        mWebView?.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null)
                    } else {
                        // 缓存未就绪，走正常 loadUrl
                        mWebLoadStartTimeMs = System.currentTimeMillis()
                        mWebLoadType = "url"
                        logOpenTrace("webView loadUrl start(fallback), targetUrl=$url")
                        mWebView?.loadUrl(url)
                    }
                } else {
                    // 未命中预取，走正常 URL
                    mWebLoadStartTimeMs = System.currentTimeMillis()
                    mWebLoadType = "url"
                    logOpenTrace("webView loadUrl start(unmatched prefetch), targetUrl=$url")
                    mWebView?.loadUrl(url)
                }
            } else {
                // 无预取配置，走正常 URL
                mWebLoadStartTimeMs = System.currentTimeMillis()
                mWebLoadType = "url"
                logOpenTrace("webView loadUrl start, targetUrl=$url")
                mWebView?.loadUrl(url)
            }
            // The initial URL is reported to urlChangeListener here, reduced to its scheme URL
            // without parameters; later navigations are reported from shouldOverrideUrlLoading.
            url.getSchemeUrlWithoutParameters().toUrlOrNull()?.let {
                mDPApp?.let { app -> app.urlChangeListener?.invoke(this, it) }
            }
        }
    }

    /**
     * Teardown order: stop the blank monitor, blank the page and stop loading, detach the client
     * and touch listener, remove child views and detach from the parent, then destroy. The steps
     * that may throw are wrapped one by one.
     */
    private fun cleanupWebView() {
        try {
            mWebView?.let { web ->
                web.removeBlankMonitorRunnable()
                runCatching { web.loadUrl("about:blank") }
                runCatching { web.stopLoading() }
                web.webChromeClient = null
                web.setOnTouchListener(null)
                web.removeAllViews()
                (web.parent as? ViewGroup)?.removeView(web)
                runCatching { web.destroy() }
            }
        } catch (_: Exception) {} finally {
            // The finally block clears both references even if teardown threw, so later bridge
            // sends and helper use do nothing.
            mWebViewJsHelper = null
            mWebView = null
        }
    }

    /**
     * 创建 WebViewClient
     */
    private fun createWebViewClient() =
        object : BridgeWebViewClient(mWebView) {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                logOpenTrace("onPageStarted($mWebLoadType), url=$url")
                // Each page start resets the FCP flag and the logged script keys. Incrementing the
                // session id invalidates any FCP or script-timing retry still queued for the
                // previous page, because each callback compares the id it captured.
                mFcpReported = false
                mFcpSessionId += 1
                mReportedJsResourceKeys.clear()
                // 添加处理自定义的scheme
                if (WebViewSchemeHelper.handleScheme(this@JsWebViewActivity, url)) return
                mWebView?.postBlankMonitorRunnable()
                // 注入 window.__dp_miniApp_id 到 HTML 的顶层
                setWindowAppId()
                // 注入 window.__dp_clientId
                setDpClientId()
                // 注入安全区域变量
                setSafeTop()
                mPageFinished = false
            }

            /**
             * 拦截加载的 url
             */
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The listener is told about every URL, custom schemes included, before scheme
                // handling; failures are ignored.
                runCatching {
                    val currentUrl = url.orEmpty().getSchemeUrlWithoutParameters().toUrlOrNull()
                    currentUrl?.let {
                        mDPApp?.let { app -> app.urlChangeListener?.invoke(this@JsWebViewActivity, it) }
                    }
                }
                // 1. 处理自定义 scheme
                if (WebViewSchemeHelper.handleScheme(this@JsWebViewActivity, url)) {
                    return true
                }
                // 2. 处理其他 URL
                return super.shouldOverrideUrlLoading(view, url)
            }

            /**
             * 网页加载失败回调
             */
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Sends the page an onError event whose payload is a JSON object with errorCode
                // and errorMsg, reports the same code and description to the global and app
                // listeners, and stops the blank monitor.
                MiniLogUtils.outerLog("WebView received error: errorCode=$errorCode, failingUrl=$failingUrl")

                val jsonObject = JSONObject()
                jsonObject.put("errorCode", errorCode)
                jsonObject.put("errorMsg", description)
                sendCustomEventMsg(
                    JsSendEventEntity(
                        "onError",
                        mAppId ?: "",
                        jsonObject.toString()
                    )
                )
                DPSDK.getGlobalErrorListener()?.onError(
                    JsException(
                        errorCode.toString(),
                        description ?: ""
                    )
                )
                mDPApp?.let { it.dpAppLifecycleListener?.onError(this@JsWebViewActivity, it, JsException(errorCode.toString(), description ?: ""), mPageName) }
                mWebView?.removeBlankMonitorRunnable()
                // Forces the native header on so back and close stay reachable over an error page;
                // updateWebTitle("") clears the title only when no intent title exists.
                mShowTitle = true
                setTitleLayoutVisible(mShowTitle)
                updateWebTitle("")
            }

            /**
             * 页面加载完成
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Marked finished before the bar is restyled, so updatePageSetting calls that come
                // after this apply bar styling directly.
                mPageFinished = true
                setTitleLayoutVisible(mShowTitle)
                updateWebTitle(view?.title)
                val finishTs = System.currentTimeMillis()
                // Measured from the start time recorded in setupWebView, for example start 1000
                // and finish 1650 give "650ms"; a zero start time gives "unknown".
                val costMs = if (mWebLoadStartTimeMs > 0L) {
                    "${finishTs - mWebLoadStartTimeMs}ms"
                } else {
                    "unknown"
                }
                logOpenTrace("onPageFinished($mWebLoadType), loadCost=$costMs, url=$url")
                // CSS adaptation and the debug-only probes run only after the page has finished
                // loading.
                injectCSS()
                reportFcpIfNeeded("onPageFinished")
                reportJsResourceTimingsIfNeeded("onPageFinished")
            }

            // Every SSL error is cancelled, so no page with a certificate error is loaded.
            override fun onReceivedSslError(
                webView: WebView?,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                // 不放行
                handler?.cancel()
            }
        }

    /**
     * 创建 WebChromeClient
     */
    private fun createWebChromeClient() = JsWebViewActivityChromeClient(this)

    /**
     * 处理 Web 页面返回
     * @param steps 返回步数（字符串格式），如 "2" 表示返回 2 步
     */
    override fun popWebViewBack(steps: String?) {
        // 0. 判断后退键是否拦截
        if (shouldInterceptBack(DPSDK.BACK_TYPE_CUSTOM, steps)) return
        // 1. 优先处理 WebView 历史记录后退
        if (!isDisableHistoryBack() && mWebView?.canGoBack() == true) {
            // 处理 WebView 多步后退
            if (!steps.isNullOrEmpty()) {
                // Steps that are not numeric or not positive fall back to a single goBack: "abc"
                // and "0" each go back one page, while "3" calls goBackOrForward(-3).
                val backSteps = steps.toIntOrNull() ?: 0
                if (backSteps > 0) {
                    mWebView?.goBackOrForward(-backSteps)
                } else {
                    mWebView?.goBack()
                }
            } else {
                mWebView?.goBack()
            }
            return
        }
        // 2. WebView 不能后退，关闭 Native 页面
        if (!steps.isNullOrEmpty() && (steps.toIntOrNull() ?: 0) > 0) {
            // The native path runs only for a positive step count; an empty or invalid count
            // closes just this page, and an exception during the loop also falls back to finish().
            try {
                val steps = steps.toIntOrNull() ?: 0
                if (steps > 0) {
                    val activityStackManager = JsActivityStackManager.getInstance()
                    val activityMap = activityStackManager.activitySet
                    // 如果关闭的步数大于所有的页面数量，直接返回
                    if (activityMap.size < steps) return
                    // If the step count exceeds the number of tracked activities, nothing is
                    // closed; otherwise the keys are copied to an array so they can be walked from
                    // the last index.
                    val entries = activityMap.keys.toTypedArray() // 转换成数组方便按索引操作
                    val size = entries.size

                    // 从最后一个页面往前遍历，只处理需要 finish 的页面
                    val startIndex = size - 1  // 最后一个页面的索引
                    val endIndex = size - steps  // 需要 finish 的最后一个页面的索引

                    // 确保索引范围有效
                    if (endIndex <= startIndex) {
                        // 只遍历需要 finish 的页面（从最后到需要 finish 的页面）
                        for (i in startIndex downTo endIndex) {
                            // Example: with five tracked activities and steps 2, startIndex is 4
                            // and endIndex is 3, so entries 4 and 3 are finished; steps 5 walks
                            // from index 4 down to 0.
                            val key = entries[i]
                            val act = activityMap[key]
                            // Activities that are already finishing are skipped, so finish is not
                            // called twice.
                            if (act != null && !act.isFinishing) {
                                act.finish()
                            }
                        }
                    }
                    // Returns without finishing this activity unless it is among the entries
                    // walked above.
                    return
                }
            } catch (_: Exception) {
                // 出现异常，降级处理：关闭当前页面
                finish()
            }
        } else {
            // 没有指定有效步数，关闭当前页面
            finish()
        }
    }

    /**
     * 更新页面导航样式配置
     * @param config JsHandlerConfigEntity 包含更新的配置项
     */
    override fun updatePageSetting(config: JsHandlerConfigEntity) {
        // The incoming config is merged into the current one, so the page can send only the fields
        // it wants to change.
        val mergedConfig = mergePageSettingConfig(config)
        // 更新当前配置
        mCurrentJsHandlerConfigEntity = mergedConfig
        mExtendToStatusBar = mergedConfig.extendToStatusBar
        // hideHead "1" hides the header; any other value, including a missing one, shows it.
        mShowTitle = !("1" == mergedConfig.hideHead)
        // 更新标题
        updateWebTitle(mWebView?.title)
        // Bar styling requested before the page finishes is deferred; onPageFinished applies it
        // from the merged config stored above.
        if (mPageFinished) {
            setTitleLayoutVisible(mShowTitle, mergedConfig)
        }
        // Button visibility is updated only while the header is shown, with the same "0" and "1"
        // rules as initConfigTitle.
        if (mShowTitle) {
            // 后退键
            findViewById<View>(R.id.btn_back)?.visibility =
                if (mergedConfig.showBackIcon == "0") View.GONE else View.VISIBLE
            // 关闭键
            findViewById<View>(R.id.iv_base_title_close)?.visibility =
                if ("1" == mergedConfig.showCloseIcon || "1" == mergedConfig.showCloseMiniAppIcon) View.VISIBLE else View.GONE
        }
        // Injected again because extendToStatusBar may have changed, which moves the top inset
        // between zero and the status bar height.
        setSafeTop()
    }

    private fun mergePageSettingConfig(config: JsHandlerConfigEntity): JsHandlerConfigEntity {
        // With no current config the update is used as it is. Otherwise current values are copied
        // first, and incoming values overwrite them only when non-null and, for strings,
        // non-empty. For example, a current headerBgColor "#ffffff" stays after an update with ""
        // and becomes "#000000" after an update with "#000000", so a field cannot be cleared
        // through an update.
        val currentConfig = mCurrentJsHandlerConfigEntity ?: return config
        val totalMap = linkedMapOf<String, Any?>()
        JsonUtil.objectToMap(currentConfig)?.forEach { (k, v) ->
            totalMap[k] = v
        }
        JsonUtil.objectToMap(config)?.forEach { (k, v) ->
            if (v != null && (v !is String || v.isNotEmpty())) {
                totalMap[k] = v
            }
        }
        // If converting back to an entity fails, the incoming config is used alone.
        return JsonUtil.mapToObject(totalMap, JsHandlerConfigEntity::class.java) ?: config
    }

    override fun jsbReady() {
        // The bridge-ready signal sends onLaunch then onResume, in that order, to both the
        // listener and the page, then unlocks onResume forwarding and starts the debug probes with
        // the trigger "jsbReady".
        mDPApp?.let { it.dpAppLifecycleListener?.onLaunch(this, it, mPageName) }
        sendCustomEventMsg(JsSendEventEntity("onLaunch", mAppId ?: ""))
        mDPApp?.let { it.dpAppLifecycleListener?.onResume(this, it, mPageName) }
        sendCustomEventMsg(JsSendEventEntity("onResume", mAppId ?: ""))
        mJsbReady = true
        reportFcpIfNeeded("jsbReady")
        reportJsResourceTimingsIfNeeded("jsbReady")
    }

    /**
     * 获取当前生效的页面配置实体
     */
    override fun getCurrentJsHandlerConfigEntity(): JsHandlerConfigEntity? {
        // Fills each empty field from the current UI state and writes it into the stored entity,
        // so the filled values persist and later merges keep them. For example, statusBarTextColor
        // becomes "#000000" when ImmersionBar has a dark font and "#ffffff" otherwise, and the
        // header text color is read from the title view.
        mCurrentJsHandlerConfigEntity?.let {
            if (it.showBackIcon.isNullOrEmpty()) it.showBackIcon = "1"
            if (it.showCloseIcon.isNullOrEmpty()) it.showCloseIcon = "0"
            if (it.extendToStatusBar.isNullOrEmpty()) it.extendToStatusBar = "0"
            if (it.statusBarBgColor.isNullOrEmpty()) it.statusBarBgColor = ColorUtils.getHexColorString(this, mThemeColor)
            if (it.statusBarTextColor.isNullOrEmpty()){
                it.statusBarTextColor = if (getImmersionBar().barParams.statusBarDarkFont) "#000000" else "#ffffff"
            }
            if (it.headerTextColor.isNullOrEmpty()) mTvTitle?.currentTextColor?.let { color ->
                it.headerTextColor = ColorUtils.toHexColorNoAlpha(color)
            }
            if (it.headerBgColor.isNullOrEmpty()) it.headerBgColor = ColorUtils.getHexColorString(this, mThemeColor)
            if (it.statusBarBgColor.isNullOrEmpty()) it.statusBarBgColor = ColorUtils.getHexColorString(this, mThemeColor)
            if (it.bottomNavBarTextColor.isNullOrEmpty()) it.bottomNavBarTextColor = if (!getImmersionBar().barParams.navigationBarDarkIcon) "#ffffff" else "#000000"
            // The navigation-bar values come from the barParams of the ImmersionBar returned by
            // getImmersionBar().
            if (it.bottomNavBarBgColor.isNullOrEmpty()) it.bottomNavBarBgColor = ColorUtils.toHexString(getImmersionBar().barParams.navigationBarColor)
        }
        return mCurrentJsHandlerConfigEntity
    }

    override fun sendLifecycleEvent(eventName: String, data: Map<String, Any?>) {
        // The data map is serialized to JSON and sent as the event payload.
        sendCustomEventMsg(JsSendEventEntity(eventName, mAppId ?: "", JsonUtil.toJson(data)))
    }

    private fun setWindowAppId() {
        val safeAppId = sanitizeAppId(mAppId)
        // JSONObject.quote turns the appId into a JavaScript string literal with quotes and
        // backslashes escaped, so the value cannot end the assignment early.
        val js = "window.__dp_miniApp_id = ${JSONObject.quote(safeAppId)};"
        mWebView?.evaluateJavascript(js, null)
    }

    private fun setDpClientId() {
        val clientId = DPSDK.dpSdkConfig.clientId
        // Skipped when clientId is empty, so the page global is then left unset.
        if (clientId.isNotEmpty()) {
            val js = "window.__dp_clientId = ${JSONObject.quote(clientId)};"
            mWebView?.evaluateJavascript(js, null)
        }
    }

    /**
     * 清理异常字符
     */
    private fun sanitizeAppId(raw: String?): String? {
        // Called from onCreate and from setWindowAppId, so the id used for lookups and the id
        // injected into the page are cleaned the same way.
        return JsWebViewSharedLogic.sanitizeAppId(raw)
    }

    private fun setSafeTop() {
        // The inset is in CSS pixels: the notch height converted for this display when
        // extendToStatusBar is "1", else 0; a value of 24.0 becomes "24.0px" in both the CSS
        // variable and window.dpSafeAreaInsets.
        try {
            // 是否传递状态栏信息
            val top = if ("1" == mExtendToStatusBar) {
                // 传递状态栏高度
                val notchHeight = NotchUtils.getNotchHeight(applicationContext)
                NotchUtils.physicalToCssPixels(this, notchHeight)
            } else {
                0f
            }

            // Runs as a javascript: URL. The querySelector guard avoids an error when the root
            // cannot be selected, and the final void(0) makes the URL evaluate to undefined so the
            // browser does not replace the page with a result.
            val js = "javascript:" +
                    "document.querySelector(':root')&&document.querySelector(':root').style.setProperty('--custom-safe-area-inset-top', '${top}px');" +
                    "window.dpSafeAreaInsets={top:'${top}px',right:'0px',bottom:'0px',left:'0px'};" +
                    "void(0);"

            // Any failure while computing or injecting the inset is swallowed.
            mWebView?.loadUrl(js)
        } catch (_: Throwable) { }
    }

    /** 注入适配代码 */
    private fun injectCSS() {
        try {
            // A null from the builder means there is nothing to inject for this appId and URL.
            val css = JsWebViewSharedLogic.buildInjectCssJs(mAppId, mUrl) ?: return
            mWebView?.evaluateJavascript(css, null)
        } catch (e: Exception) {

        }
    }

    /**
     * Set just before each load call in setupWebView; onPageFinished measures its load cost from
     * this value.
     */
    private var mWebLoadStartTimeMs = 0L
    /**
     * "template" when cached HTML was loaded with loadDataWithBaseURL, "url" otherwise; it appears
     * in the trace lines.
     */
    private var mWebLoadType = "url"  // "template" or "url"
    /**
     * Epoch milliseconds from the launch intent, used for the open trace and the open-to-FCP
     * figure; 0 means unknown.
     */
    private var mOpenStartTimeMs = 0L
    /**
     * Set once FCP is read for the current session; it stops further FCP callbacks and retries for
     * that session.
     */
    private var mFcpReported: Boolean = false
    /**
     * Incremented in each onPageStarted; pending probes carry the id they started with and give up
     * when it no longer matches.
     */
    private var mFcpSessionId: Int = 0
    /**
     * Keys in the form name|startTime|responseEnd for script entries already logged on this page,
     * so retries do not log the same resource twice; cleared on each page start.
     */
    private val mReportedJsResourceKeys = LinkedHashSet<String>()

    private fun logOpenTrace(stage: String) {
        // Passes the appId and the open start time along with the stage, so trace lines can be
        // tied to this open.
        JsWebViewSharedLogic.logOpenTrace(mAppId, mOpenStartTimeMs, stage)
    }

    private fun logPerformanceDebug(message: String) {}

    private fun logPerformanceTrace(stage: String) {}

    private fun reportFcpIfNeeded(trigger: String, attempt: Int = 0, sessionId: Int = mFcpSessionId) {
        // Debug builds only. The default sessionId is captured at call time, so a call made for an
        // old page stops as soon as a new page has started.
        if (!BuildConfig.DEBUG || mFcpReported || sessionId != mFcpSessionId) return
        if (isFinishing || isDestroyed) return
        logPerformanceDebug("reportFcpIfNeeded called (trigger=$trigger, attempt=$attempt)")
        logPerformanceTrace("fcp($trigger) called, attempt=$attempt")
        // The result arrives later in a callback, so the session, the reported flag and the
        // activity state are checked again, since the page may have changed or the activity closed
        // in the meantime.
        mWebView?.evaluateJavascript(JsWebViewSharedLogic.buildPerformanceFcpJs()) { raw ->
            if (mFcpReported || sessionId != mFcpSessionId || isFinishing || isDestroyed) return@evaluateJavascript
            // evaluateJavascript returns a JSON-encoded value; an empty result, "null" or an empty
            // string literal counts as no result and is retried.
            val result = raw?.trim()?.takeIf { it.isNotEmpty() && it != "null" && it != "\"\"" }
            if (result == null) {
                scheduleFcpRetryIfNeeded(trigger, attempt, sessionId, "empty_js_result")
                return@evaluateJavascript
            }
            // 去掉 JS 返回值外层的引号
            val text = if (result.startsWith("\"") && result.endsWith("\"") && result.length >= 2) {
                // Removes the outer quotes and unescapes inner quotes, so "{\"fcp\":120}" becomes
                // {"fcp":120}; other escapes are kept as they are.
                result.substring(1, result.length - 1).replace("\\\"", "\"")
            } else {
                result
            }
            if (text.isBlank()) {
                scheduleFcpRetryIfNeeded(trigger, attempt, sessionId, "blank_js_result")
                return@evaluateJavascript
            }
            runCatching {
                val json = JSONObject(text)
                val supported = json.optBoolean("supported", true)
                val reason = json.optString("reason")
                // Missing numbers default to -1, so a result with no fcp field counts as
                // unavailable.
                val fcp = json.optDouble("fcp", -1.0)
                val firstPaint = json.optDouble("firstPaint", -1.0)
                val fcpEpoch = json.optDouble("fcpEpoch", -1.0)
                val readyState = json.optString("readyState")
                val paintsCount = json.optInt("paintsCount", -1)
                val domContentLoaded = json.optDouble("domContentLoaded", -1.0)
                val loadEventEnd = json.optDouble("loadEventEnd", -1.0)
                // Open-to-FCP is the paint time as an epoch value minus the intent open time:
                // fcpEpoch 1850 with open time 1000 gives 850; if either value is missing the
                // result is -1.
                val appOpenCost =
                    if (mOpenStartTimeMs > 0L && fcpEpoch > 0.0) (fcpEpoch - mOpenStartTimeMs) else -1.0
                // The negated comparison is also true when fcp is NaN, so a non-numeric paint time
                // is retried rather than reported.
                if (!supported || !(fcp >= 0.0)) {
                    val detail =
                        "supported=$supported, reason=$reason, readyState=$readyState, paints=$paintsCount, dcl=${domContentLoaded}ms, load=${loadEventEnd}ms"
                    logPerformanceDebug("FCP($trigger) unavailable: $detail")
                    logPerformanceTrace("fcp($trigger) unavailable: $detail")
                    scheduleFcpRetryIfNeeded(trigger, attempt, sessionId, detail)
                } else {
                    mFcpReported = true
                    logPerformanceDebug(
                        "FCP($trigger): fcp=${fcp}ms, fp=${firstPaint}ms, dcl=${domContentLoaded}ms, load=${loadEventEnd}ms, paints=$paintsCount, openToFcp=${appOpenCost}ms, readyState=$readyState"
                    )
                    logPerformanceTrace(
                        "fcp($trigger): fcp=${fcp}ms, fp=${firstPaint}ms, dcl=${domContentLoaded}ms, load=${loadEventEnd}ms, paints=$paintsCount, openToFcp=${appOpenCost}ms, readyState=$readyState"
                    )
                }
            }.onFailure { error ->
                val reason = "parse_failed: ${error.message}"
                logPerformanceDebug("FCP($trigger) unavailable: $reason")
                logPerformanceTrace("fcp($trigger) unavailable: $reason")
                scheduleFcpRetryIfNeeded(trigger, attempt, sessionId, reason)
            }
        }
    }

    private fun scheduleFcpRetryIfNeeded(trigger: String, attempt: Int, sessionId: Int, reason: String) {
        // Attempts 0 through 5 schedule retries after 200, 400, 600, 800, 1000 and 1200 ms, 4200
        // ms in total; from attempt 6 on nothing more is scheduled.
        if (mFcpReported || sessionId != mFcpSessionId) return
        val maxAttempts = 6
        if (attempt >= maxAttempts) return
        val delayMs = 200L * (attempt + 1)
        // The retry is posted on the WebView, so nothing is scheduled once mWebView is null, and
        // the conditions are checked again when it fires.
        mWebView?.postDelayed({
            if (!mFcpReported && sessionId == mFcpSessionId && !isFinishing && !isDestroyed) {
                reportFcpIfNeeded("$trigger/retry${attempt + 1}", attempt + 1, sessionId)
            }
        }, delayMs)
    }

    private fun reportJsResourceTimingsIfNeeded(trigger: String, attempt: Int = 0, sessionId: Int = mFcpSessionId) {
        // Unlike the FCP probe there is no reported flag here; a pass that finds scripts ends the
        // probing, and duplicate entries are filtered by the key set.
        if (!BuildConfig.DEBUG || sessionId != mFcpSessionId) return
        if (isFinishing || isDestroyed) return
        logPerformanceDebug("reportJsResourceTimingsIfNeeded called (trigger=$trigger, attempt=$attempt)")
        logPerformanceTrace("js_resource($trigger) called, attempt=$attempt")
        mWebView?.evaluateJavascript(JsWebViewSharedLogic.buildPerformanceJsResourceJs()) { raw ->
            if (sessionId != mFcpSessionId || isFinishing || isDestroyed) return@evaluateJavascript
            val result = raw?.trim()?.takeIf { it.isNotEmpty() && it != "null" && it != "\"\"" }
            if (result == null) {
                scheduleJsResourceRetryIfNeeded(trigger, attempt, sessionId, "empty_js_result")
                return@evaluateJavascript
            }
            // 去掉 JS 返回值外层的引号
            val text = if (result.startsWith("\"") && result.endsWith("\"") && result.length >= 2) {
                result.substring(1, result.length - 1).replace("\\\"", "\"")
            } else {
                result
            }
            if (text.isBlank()) {
                scheduleJsResourceRetryIfNeeded(trigger, attempt, sessionId, "blank_js_result")
                return@evaluateJavascript
            }
            runCatching {
                val json = JSONObject(text)
                val supported = json.optBoolean("supported", true)
                val reason = json.optString("reason")
                val resourceCount = json.optInt("resourceCount", -1)
                val scriptCount = json.optInt("scriptCount", -1)
                // A missing entries array is treated as empty, and entries that are not JSON
                // objects are skipped.
                val entries = json.optJSONArray("entries") ?: JSONArray()
                var newScriptCount = 0
                var networkCount = 0
                var cacheCount = 0
                var unknownCount = 0
                for (index in 0 until entries.length()) {
                    val item = entries.optJSONObject(index) ?: continue
                    val name = item.optString("name")
                    val startTime = item.optDouble("startTime", -1.0)
                    val duration = item.optDouble("duration", -1.0)
                    val responseEnd = item.optDouble("responseEnd", -1.0)
                    val initiatorType = item.optString("initiatorType")
                    val transferSize = item.optLong("transferSize", -1L)
                    val encodedBodySize = item.optLong("encodedBodySize", -1L)
                    val decodedBodySize = item.optLong("decodedBodySize", -1L)
                    val nextHopProtocol = item.optString("nextHopProtocol")
                    // Each entry is counted by source; the counts appear in the summary line of
                    // this pass.
                    val source = classifyJsResourceSource(transferSize, encodedBodySize, decodedBodySize)
                    when (source) {
                        "network" -> networkCount++
                        "cache" -> cacheCount++
                        else -> unknownCount++
                    }
                    // 同一资源只输出一次
                    val key = "$name|$startTime|$responseEnd"
                    // add returns false for a key already logged on this page, so only new script
                    // entries are logged and counted in newScriptCount.
                    if (mReportedJsResourceKeys.add(key)) {
                        newScriptCount++
                        logPerformanceDebug(
                            "JS_RESOURCE($trigger): url=$name, source=$source, initiator=$initiatorType, start=${startTime}ms, duration=${duration}ms, responseEnd=${responseEnd}ms, transferSize=$transferSize, encodedBodySize=$encodedBodySize, decodedBodySize=$decodedBodySize, protocol=$nextHopProtocol"
                        )
                        logPerformanceTrace(
                            "js_resource($trigger): url=$name, source=$source, start=${startTime}ms, duration=${duration}ms, responseEnd=${responseEnd}ms"
                        )
                    }
                }
                logPerformanceDebug(
                    "JS_RESOURCE($trigger) summary: resourceCount=$resourceCount, scriptCount=$scriptCount, newScriptCount=$newScriptCount, networkCount=$networkCount, cacheCount=$cacheCount, unknownCount=$unknownCount"
                )
                // Retries when timing is unsupported or when no scripts were seen yet; a missing
                // scriptCount (-1) does not trigger a retry.
                if (!supported) {
                    scheduleJsResourceRetryIfNeeded(trigger, attempt, sessionId, "unsupported:$reason")
                } else if (scriptCount == 0) {
                    scheduleJsResourceRetryIfNeeded(
                        trigger,
                        attempt,
                        sessionId,
                        "resourceCount=$resourceCount,scriptCount=$scriptCount,newScriptCount=$newScriptCount"
                    )
                }
            }.onFailure { error ->
                scheduleJsResourceRetryIfNeeded(trigger, attempt, sessionId, "parse_failed:${error.message}")
            }
        }
    }

    private fun scheduleJsResourceRetryIfNeeded(trigger: String, attempt: Int, sessionId: Int, reason: String) {
        // Same limit of six retries as for FCP, with delays of 250, 500, 750, 1000, 1250 and 1500
        // ms, 5250 ms in total.
        if (sessionId != mFcpSessionId) return
        if (isFinishing || isDestroyed) return
        val maxAttempts = 6
        if (attempt >= maxAttempts) return
        val delayMs = 250L * (attempt + 1)
        mWebView?.postDelayed({
            // Checked again when the retry fires, because the page or the activity may have
            // changed during the delay.
            if (sessionId == mFcpSessionId && !isFinishing && !isDestroyed) {
                reportJsResourceTimingsIfNeeded("$trigger/retry${attempt + 1}", attempt + 1, sessionId)
            }
        }, delayMs)
    }

    private fun classifyJsResourceSource(transferSize: Long, encodedBodySize: Long, decodedBodySize: Long): String {
        // transferSize 2048 gives "network"; transferSize 0 with encodedBodySize 5120 gives
        // "cache"; all zeros, or a missing transferSize of -1, gives "unknown".
        return when {
            transferSize > 0L -> "network"
            transferSize == 0L && (encodedBodySize > 0L || decodedBodySize > 0L) -> "cache"
            else -> "unknown"
        }
    }

    /**
     * 添加语言参数到 URL
     */
    private fun addLanguageParameterIfNeeded(url: String?, language: String?): String? {
        // Called from setupWebView only when an appId is present, with the SDK language.
        return JsWebViewSharedLogic.addLanguageParameterIfNeeded(url, language)
    }

    /**
     * 发送自定义事件到 JS
     */
    private fun sendCustomEventMsg(jsSendEventEntity: JsSendEventEntity) {
        // Serializes the event and sends it through the bridge handler; it does nothing while
        // mWebView is null, for example after cleanupWebView.
        val msg = JsonUtil.toJson(jsSendEventEntity)
        mWebView?.send(DPSDK.SEND_MSG_HANDLER_NAME, msg, null)
    }

    /**
     * 统一处理安全失败信息
     * @param step 检查步骤
     * @param code 错误码
     * @param msg  错误信息
     */
    private fun reportSecurityError(step: String, code: String, msg: String) {
        // Each security failure is logged, then reported to the global error listener and to the
        // app's lifecycle listener with the mapped code and message.
        MiniLogUtils.outerLog("Security error: step=$step, code=$code, msg=$msg")
        DPSDK.getGlobalErrorListener()?.onError(
            JsException(
                code,
                msg
            )
        )
        mDPApp?.let { it.dpAppLifecycleListener?.onError(this, it, JsException(code, msg), mPageName) }
    }

    /**
     * 展示安全拦截弹窗
     * @param step 检查步骤
     * @param code 错误码
     * @param msg  错误信息
     */
    private fun showSecurityBlockDialog(step: String, code: String, msg: String) {
        // The flag stops a second dialog while one is already showing; it is cleared again in the
        // dismiss listener and in onDestroy.
        if (isSecurityBlocked) return
        isSecurityBlocked = true
        val title = "Security Alert"
        val message = "Abnormal environment detected. To protect your account and transactions, operations on this page are restricted.\nPlease exit and check your device environment or contact support."
        // The dialog cannot be cancelled by back or by touching outside; the Exit button gets its
        // real listener in the show listener below.
        securityDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Exit", null)
            .create()

        securityDialog?.setOnShowListener {
            val dm = resources.displayMetrics
            val marginPx = ViewUtils.dip2px(this, 15f)
            // The dialog width is the screen width minus marginPx on each side: a 1080-pixel
            // screen with marginPx 45 gives 990 pixels.
            val desiredWidth = dm.widthPixels - marginPx * 2
            securityDialog?.window?.setLayout(desiredWidth, WindowManager.LayoutParams.WRAP_CONTENT)
            // Replacing the button's listener after show means a click no longer closes the dialog
            // by itself; it stays up unless the app's listener closes it or the activities finish.
            securityDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                securityDialog ?: return@setOnClickListener
                val intercept = mDPApp?.let { app ->
                    app.securityDialogListener?.onPositiveClick(this, app, step, code, msg)
                } ?: false
                // The app's listener returns true to handle the click itself; otherwise every
                // tracked activity is finished, and errors during that are ignored.
                if (!intercept) {
                    runCatching {
                        JsActivityStackManager.getInstance().finishAllActivities()
                    }
                }
            }
        }
        securityDialog?.setOnDismissListener {
            // Clearing the flag lets a later failed check show the dialog again; the app is told
            // about the dismissal only while securityDialog is still set.
            isSecurityBlocked = false
            mDPApp?.let { dpApp -> securityDialog?.let { _ -> dpApp.securityDialogListener?.onDismiss(this, dpApp, step, code, msg) } }
        }
        securityDialog?.show()
    }

    companion object {
        /**
         * 启动 JsWebViewActivity 的静态方法
         *
         * @param context         上下文
         * @param url             目标 URL
         * @param config          页面导航配置实体。用于控制页面的导航栏、状态栏、后退/关闭按钮和沉浸式适配等行为。
         *                        - 如果为 `null`，将使用默认配置 (`JsHandlerConfigEntity()`)。
         * @param appId           应用 ID
         * @param title           页面标题
         * @param reportPageName  上报页面名称；为空时使用 URL 去参路径。
         * @param openStartTimeMs 启动时间戳（毫秒）
         */
        @JvmStatic
        fun start(
            context: Context?,
            url: String?,
            config: JsHandlerConfigEntity? = null,
            appId: String,
            title: String? = null,
            reportPageName: String? = null,
            openStartTimeMs: Long = 0L
        ) {
            // The bundle carries every extra that onCreate and setupWebView read: URL, config,
            // appId, title, report page name and open time.
            val bundle = Bundle().apply {
                putString(ConstanaKey.URL, url)

                // config 传递逻辑：
                // - 非 null：直接传递给 Activity，按配置页面行为
                // - null：传递默认空配置，防止 Activity 接收 null
                config?.let { putParcelable(ConstanaKey.BUNDLE_KEY_CONFIG, it) }
                    ?: putParcelable(ConstanaKey.BUNDLE_KEY_CONFIG, JsHandlerConfigEntity())

                // 其他参数传递
                putString(ConstanaKey.APP_ID, appId)      // 应用 ID
                putString(ConstanaKey.TITLE, title)      // 页面标题（可为空）
                putString(ConstanaKey.REPORT_PAGE_NAME, reportPageName)
                putLong(ConstanaKey.OPEN_START_TIME_MS, openStartTimeMs)
            }

            // With a null context no activity is started.
            context?.let {
                // 创建 Intent 并将 Bundle 附加
                val intent = Intent(it, JsWebViewActivity::class.java)
                intent.putExtras(bundle)

                // 启动 Activity
                it.startActivity(intent)
            }
        }
    }
}
