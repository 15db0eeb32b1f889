/*
 * Keeps a pool of up to two pre-built WebViews and hands them out bound to an Activity. initialize
 * makes every activity creation and destruction call preload, which builds one view when the
 * calling thread's queue next goes idle and the pool is below its cap. getWebView pops a pooled
 * view or builds a new one, and in both cases swaps the view's wrapper context to the requesting
 * Activity. clearCachedWebViewStack empties the pool and destroys each view.
 */
package com.lantavo.spark.dpweb.ui;

import android.app.Activity;
import android.app.Application;
import android.content.MutableContextWrapper;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavo.spark.dpweb.utils.MiniLogUtils;
import com.lantavo.spark.dpweb.utils.webview.WebViewUtils;

import java.util.Stack;

public class PreloadWebView {
    private final static String TAG = "PreloadWebView";

    // 最大预加载的WebView数量
    private static final int CACHED_WEB_VIEW_MAX_NUM = 2;

    private static final Stack<LollipopFixedWebView> sCachedWebViewStack = new Stack<>();

    private PreloadWebView() {
    }

    public static PreloadWebView getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Loaded on the first getInstance call, so the single instance is built lazily and only once
     * by the JVM's class initialisation.
     */
    private static class Holder {
        private static final PreloadWebView INSTANCE = new PreloadWebView();
    }

    public void initialize(Application application) {
        // Refills happen only on creation and destruction events, so after getWebView empties the
        // pool it is topped up only when another such event occurs.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                preload(application);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                preload(application);
            }
        });
    }

    /**
     * Returning false removes the idle handler after one run. The size check runs at that point,
     * not when the handler is scheduled, so back-to-back calls still stop at two views.
     */
    public void preload(Application application) {
        // 当主线程空闲的时候进行webView预加载
        Looper.myQueue().addIdleHandler(() -> {
            //进行webView的初始化.
            if (sCachedWebViewStack.size() < CACHED_WEB_VIEW_MAX_NUM) {
                MiniLogUtils.INSTANCE.innerLog("preload createWebView");
                sCachedWebViewStack.push(createWebView(application));
            }
            return false;
        });
    }

    public LollipopFixedWebView createWebView(Application application) {
        // Starting on the Application keeps pooled views free of any Activity, and the wrapper
        // lets getWebView rebind the view without rebuilding it.
        LollipopFixedWebView webView = new LollipopFixedWebView(new MutableContextWrapper(application));
        WebViewUtils.setupWebView(webView);
        return webView;
    }

    /**
     * 获取webview，尽可能去缓存池拿
     */
    public LollipopFixedWebView getWebView(Activity activity) {
        if (sCachedWebViewStack != null && !sCachedWebViewStack.isEmpty()) {
            LollipopFixedWebView webView = sCachedWebViewStack.pop();
            // The cast relies on the view having been built by createWebView.
            MutableContextWrapper contextWrapper = (MutableContextWrapper) webView.getContext();
            // 将缓存的WebView切换到当前Activity上下文
            contextWrapper.setBaseContext(activity);
            return webView;
        }
        LollipopFixedWebView web = createWebView(activity.getApplication());
        MutableContextWrapper contextWrapper = (MutableContextWrapper) web.getContext();
        contextWrapper.setBaseContext(activity);
        return web;
    }

    /**
     * Returns the live shared stack, not a copy.
     */
    public static Stack<LollipopFixedWebView> getCachedWebViewStack() {
        return sCachedWebViewStack;
    }

    public void clearCachedWebViewStack() {
        while (!sCachedWebViewStack.isEmpty()) {
            LollipopFixedWebView webView = sCachedWebViewStack.pop();
            if (webView == null) {
                continue;
            }
            // Separate try blocks let a failing step still leave the later ones, ending with
            // destroy, to run for this view and the rest of the stack.
            try {
                webView.stopLoading();
            } catch (Exception ignored) {
            }
            try {
                webView.loadUrl("about:blank");
            } catch (Exception ignored) {
            }
            try {
                webView.clearHistory();
            } catch (Exception ignored) {
            }
            try {
                webView.removeAllViews();
            } catch (Exception ignored) {
            }
            try {
                webView.destroy();
            } catch (Exception ignored) {
            }
        }
    }
}
