/*
 * Gets a device location by running Google's fused provider and the platform LocationManager side
 * by side, and reports either result to one LocationResultListener. Callers must call
 * registerListener, which stores the listener and builds the fused callback, before start. start
 * checks Play Services, starts the fused request through locate, and then always starts the native
 * request. Each source arms a 5000 ms timeout on a main-looper Handler, and TimeTracker records
 * the per-source elapsed time passed along with results. In single mode the first success, or a
 * failure of both sources, tears everything down through unregisterListener.
 */
package com.lantavo.spark.dpweb.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class DpLocationUtil {
    private static final String TAG = "GoogleLocationUtil ";

    private final Context mContext;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationProviderClient;

    private LocationResultListener mListener;
    private Handler mHandler;

    private Runnable mGoogleTimeOutRunnable;
    private Runnable mAndroidTimeOutRunnable;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    private final TimeTracker mTimeTracker;
    /**
     * In single mode the first success unregisters everything, and onError fires only once both
     * failure flags are set. Defaults to true and is overwritten by locate or setLocationRequest.
     */
    private boolean mIsLocateOnce = true;
    /**
     * Set by notifyFail per source and cleared only in unregisterListener, so a failure from an
     * earlier start still counts until then.
     */
    private boolean mIsGoogleLocateFail = false;
    private boolean mIsAndroidLocateFail = false;

    /**
     * Last failure text per source, combined into the onError message. It is not cleared on
     * unregister, but it is overwritten together with its flag before it can be used again.
     */
    private String mGoogleLocateErrorMsg = "";
    private String mAndroidLocateErrorMsg = "";

    public DpLocationUtil(Context context) {
        this.mContext = context;
        this.mTimeTracker = new TimeTracker();
    }

    private void log(String content) {
    }

    /**
     * Does nothing until registerListener has run. A Google failure here is recorded before the
     * native request starts, so if the native side then fails too in single mode, onError fires at
     * once.
     */
    public void start() {
        if (mListener == null) {
            log("请注册定位监听");
            return;
        }

        int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
            log("谷歌服务可用");
            locate();
        } else {
            notifyFail(Constants.TYPE_GOOGLE, "谷歌服务不可用");
        }
        // 原生定位一直在启动
        locateWithAndroid();
    }

    /**
     * 开始定位
     */
    public void locate() {
        try {
            if (noHaveLocationPermission()) {
                notifyFail(Constants.TYPE_GOOGLE, "没有定位权限");
                return;
            }

            // Only when no request was supplied: a default high-accuracy request with a 1000 ms
            // interval. Single mode is forced because notifySuccess is what stops it after the
            // first fix.
            if (mLocationRequest == null) {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(1000);
                // 默认只需要一次定位，如果需要采样定位的话，可以在外部设置LocationRequest
                setIsLocateOnce(true);
            }
            Looper looper = Looper.myLooper();
            // Without a callback from registerListener or a Looper on this thread, nothing is
            // requested, and neither success nor failure is reported for Google.
            if (mLocationCallback != null && looper != null) {
                log("开始谷歌定位");
                mTimeTracker.startGoogle();
                mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
                // Updates arrive on this thread's Looper, while the timeout armed next runs on the
                // main Looper.
                mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, looper);
                setupGoogleTimeout();
            }
        } catch (Exception e) {
            log("谷歌定位异常 " + e.getMessage());
            notifyFail(Constants.TYPE_GOOGLE, "谷歌定位异常 " + e.getMessage());
        }
    }

    /**
     * 移除所有定位
     */
    public void unregisterListener() {
        if (mListener != null) {
            log("移除定位监听");
            mListener = null;
        }
        // Stops both sources, then clearTimeout drops every pending timeout before the Handler is
        // discarded; the next timeout setup creates a new Handler.
        removeGoogleLocationUpdates();
        removeAndroidLocationUpdates();
        if (mHandler != null) {
            clearTimeout();
            mHandler = null;
        }
        mTimeTracker.reset();
        mIsGoogleLocateFail = false;
        mIsAndroidLocateFail = false;
    }

    /**
     * 注册LocationCallback
     */
    public void registerListener(LocationResultListener listener) {
        if (listener == null) return;

        // Tears down any running location first, so registering a new listener also stops the
        // previous request and its timeouts.
        unregisterListener();
        mListener = listener;
        // A fresh callback is needed each time because removeGoogleLocationUpdates nulls this
        // field once Google updates are removed.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // clearTimeout empties the whole Handler, so a Google fix also cancels a pending
                // native timeout.
                clearTimeout();
                // 获取到经纬度
                mTimeTracker.endGoogle();
                notifySuccess(locationResult, Constants.TYPE_GOOGLE);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                // 位置服务是否可用
                if (locationAvailability.isLocationAvailable()) {
                    log("onLocationAvailability 位置服务可用");
                } else {
                    // Only the Google timeout is cancelled here. The message carries the elapsed
                    // time from TimeTracker, e.g. 800 when unavailability comes 0.8 s after
                    // startGoogle.
                    removeCallbacks(mGoogleTimeOutRunnable);
                    mGoogleTimeOutRunnable = null;
                    // 位置服务不可用，移除
                    mTimeTracker.endGoogle();
                    // 谷歌定位失败
                    notifyFail(Constants.TYPE_GOOGLE,
                            "谷歌定位位置服务不可用 "
                                    + "耗时：" + mTimeTracker.getGoogleRt());
                }
            }
        };
    }

    /**
     * 设置LocationRequest
     */
    public void setLocationRequest(LocationRequest locationRequest) {
        mLocationRequest = locationRequest;
        // A getNumUpdates of 1 means a one-shot request, which maps to single mode; any other
        // count keeps updates and reporting running.
        if (mLocationRequest.getNumUpdates() == 1) {
            setIsLocateOnce(true);
        } else {
            setIsLocateOnce(false);
        }
    }

    /**
     * 设置是否单次定位
     */
    public void setIsLocateOnce(boolean isLocateOnce) {
        this.mIsLocateOnce = isLocateOnce;
    }

    private void locateWithAndroid() {
        try {
            if (noHaveLocationPermission()) {
                notifyFail(Constants.TYPE_ANDROID, "没有定位权限");
                return;
            }

            if (mLocationManager == null) {
                // 初始化原生定位管理器
                mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            }

            boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // 两者都未开启则失败
            if (!isGPSEnabled && !isNetworkEnabled) {
                notifyFail(Constants.TYPE_ANDROID, "GPS和网络定位均未开启");
                return;
            }

            // Order matters: the listener must exist before requestAndroidLocation registers it,
            // the timeout is armed before the request, and the last known location is checked
            // last. A fresh one in single mode unregisters the updates just requested. A listener
            // left from an earlier start is removed first.
            removeAndroidLocationUpdates();
            mLocationListener = location -> {
                // A native fix ends the native timeout, so continuous updates keep running.
                removeCallbacks(mAndroidTimeOutRunnable);
                mAndroidTimeOutRunnable = null;
                mTimeTracker.endAndroid();
                // 原生定位
                LocationResult locationResult = LocationResult.create(Collections.singletonList(location));
                notifySuccess(locationResult, Constants.TYPE_ANDROID);
            };

            // 设置超时
            setupAndroidTimeout();
            // 开始原生定位
            requestAndroidLocation();
            // 尝试使用最后已知位置
            tryUseLastKnownLocation(isGPSEnabled, isNetworkEnabled);
        } catch (Exception e) {
            // Any exception, including one from the provider calls, marks the native side failed
            // and removes its listener through notifyFail.
            notifyFail(Constants.TYPE_ANDROID, "原生定位异常: " + e.getMessage());
            // 不清除超时定时器，让其继续执行
        }
    }

    // 通知成功
    private void notifySuccess(LocationResult locationResult, String locateType) {
        // Timing strings for a source that has not finished are empty. For example, a native fix
        // 300 ms in, while Google is still pending, passes "" for googleRt and "300" for
        // androidRt.
        if (mListener != null) {
            String logMessage = String.format("%s定位成功 onLocationResult: %s, 谷歌定位耗时: %s, 安卓定位耗时: %s",
                    Constants.TYPE_GOOGLE.equals(locateType) ? "谷歌" : "原生", locationResult, mTimeTracker.getGoogleRt(), mTimeTracker.getAndroidRt());
            log(logMessage);
            mListener.onFindLocation(locationResult, locateType, mTimeTracker.getGoogleRt(), mTimeTracker.getAndroidRt());
        }
        // In continuous mode nothing is removed, so both sources keep calling back until
        // unregisterListener.
        if (mIsLocateOnce) {
            unregisterListener();
        }
    }

    // 在失败时处理并记录错误信息
    private void notifyFail(String locateType, String msg) {
        // 如果是原生定位，直接移除定位相关操作
        if (Constants.TYPE_ANDROID.equals(locateType)) {
            // Each failing source removes only its own updates; the other keeps running.
            mIsAndroidLocateFail = true;
            mAndroidLocateErrorMsg = msg;
            removeAndroidLocationUpdates();
        } else if (Constants.TYPE_GOOGLE.equals(locateType)) {
            mIsGoogleLocateFail = true;
            mGoogleLocateErrorMsg = msg;
            removeGoogleLocationUpdates();
        }

        // 记录日志
        log(msg);

        // 如果是单次定位且两个定位都失败，则回调错误信息并清除监听
        if (mIsLocateOnce && mIsGoogleLocateFail && mIsAndroidLocateFail) {
            // Example: in single mode, Google unavailable at start followed by the native timeout
            // after 5000 ms gives onError both stored messages and ends with a full teardown. In
            // continuous mode failures never reach onError.
            if (mListener != null) {
                String errMsg = String.format("google: %s , android: %s", mGoogleLocateErrorMsg, mAndroidLocateErrorMsg);
                mListener.onError(errMsg);
            }
            unregisterListener();
        }
    }

    private void removeAndroidLocationUpdates() {
        if (mLocationManager != null && mLocationListener != null) {
            try {
                // The field is cleared only when removal succeeds, so after an exception the next
                // call tries again with the same listener.
                mLocationManager.removeUpdates(mLocationListener);
                mLocationListener = null;
                log("移除Android原生定位监听");
            } catch (Exception e) {
                log("removeAndroidLocationUpdates Exception：" + e.getMessage());
            }
        }
    }

    public void removeGoogleLocationUpdates() {
        if (mFusedLocationProviderClient != null && mLocationCallback != null) {
            try {
                mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                // Nulling the callback means locate cannot request Google updates again until
                // registerListener builds a new one.
                mLocationCallback = null;
                log("移除Google定位监听");
            } catch (Exception e) {
                log("unregisterListener Exception：" + e.getMessage());
            }
        }
    }

    /**
     * True only when both fine and coarse permissions are denied; either grant is enough to
     * locate.
     */
    private boolean noHaveLocationPermission() {
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    private void requestAndroidLocation() {
        log("开始原生定位");
        mTimeTracker.startAndroid();

        // The same listener is registered with each enabled provider at 0 ms and 0 m, so it hears
        // every fix from either one, and a single removeUpdates call detaches both.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        }
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
        }
    }

    private void tryUseLastKnownLocation(boolean isGPSEnabled, boolean isNetworkEnabled) {
        Location lastKnownLocation = null;
        if (isGPSEnabled) {
            lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        // GPS is read first, and network only if GPS gave nothing.
        if (lastKnownLocation == null && isNetworkEnabled) {
            lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // 如果拿到未过期的最后已知位置，先返回
        if (lastKnownLocation != null && mListener != null) {
            // Accepted only when younger than LAST_KNOWN_LOCATION_MAX_AGE by wall clock. A fix 45
            // s old is reported at once under its own type, while one 90 s old is ignored and the
            // live request continues. The native timeout stays armed here; in single mode the
            // teardown in notifySuccess removes it.
            if ((System.currentTimeMillis() - lastKnownLocation.getTime()) < Constants.LAST_KNOWN_LOCATION_MAX_AGE) {
                LocationResult locationResult = LocationResult.create(Collections.singletonList(lastKnownLocation));
                mTimeTracker.endAndroid();
                notifySuccess(locationResult, Constants.TYPE_ANDROID_LAST_KNOWN_LOCATION);
            }
        }
    }

    private void setupGoogleTimeout() {
        // Created lazily on the main Looper and shared by both timeouts, so clearTimeout can drop
        // them together.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        mGoogleTimeOutRunnable = () -> {
            log("谷歌定位超时");
            mTimeTracker.endGoogle();
            notifyFail(Constants.TYPE_GOOGLE,
                    "谷歌定位超时 "
                            + "耗时："
                            + Constants.GOOGLE_LOCATION_TIMEOUT);
        };
        // If no fix arrives within GOOGLE_LOCATION_TIMEOUT ms, Google is marked failed and its
        // updates are removed.
        mHandler.postDelayed(mGoogleTimeOutRunnable, Constants.GOOGLE_LOCATION_TIMEOUT);
    }

    private void setupAndroidTimeout() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        // A timeout left from an earlier start would otherwise end this start's updates.
        removeCallbacks(mAndroidTimeOutRunnable);
        // On expiry after ANDROID_LOCATION_TIMEOUT ms, the native side is marked failed and its
        // listener is removed through notifyFail.
        mAndroidTimeOutRunnable = () -> {
            mTimeTracker.endAndroid();
            notifyFail(Constants.TYPE_ANDROID,
                    "原生定位超时 "
                            + "耗时："
                            + Constants.ANDROID_LOCATION_TIMEOUT);
        };
        mHandler.postDelayed(mAndroidTimeOutRunnable, Constants.ANDROID_LOCATION_TIMEOUT);
    }

    private void clearTimeout() {
        if (mHandler != null) {
            // A null token removes every callback and message queued on this Handler, both
            // timeouts included.
            mHandler.removeCallbacksAndMessages(null);
        }
        mGoogleTimeOutRunnable = null;
        mAndroidTimeOutRunnable = null;
    }

    private void removeCallbacks(Runnable runnable) {
        if (mHandler != null && runnable != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * locateType is one of the Constants type strings. The two timing strings hold whole
     * milliseconds, or are empty when that source has not finished.
     */
    public interface LocationResultListener {
        /**
         * 定位成功回调
         */
        void onFindLocation(LocationResult result,
                            String locateType,
                            String googleRt,
                            String androidRt);

        /**
         * 定位失败回调
         */
        void onError(String msg);
    }

    /**
     * Holds System.nanoTime stamps per source; reset zeroes them so unfinished sources read as
     * empty.
     */
    private static class TimeTracker {
        private long androidEndTime;
        private long googleEndTime;
        private long androidStartTime;
        private long googleStartTime;

        void reset() {
            this.androidEndTime = 0L;
            this.googleEndTime = 0L;
            this.androidStartTime = 0L;
            this.googleStartTime = 0L;
        }

        void startGoogle() {
            this.googleStartTime = System.nanoTime();
        }

        void startAndroid() {
            this.androidStartTime = System.nanoTime();
        }

        void endGoogle() {
            this.googleEndTime = System.nanoTime();
        }

        void endAndroid() {
            this.androidEndTime = System.nanoTime();
        }

        String getGoogleRt() {
            return calculateRt(googleEndTime, googleStartTime);
        }

        String getAndroidRt() {
            return calculateRt(androidEndTime, androidStartTime);
        }

        private String calculateRt(long endTime, long startTime) {
            // Empty when the source never started or has not ended after its start. For example, a
            // start of 1,000,000,000 ns and an end of 1,250,000,000 ns gives "250".
            if (startTime <= 0 || endTime <= startTime) {
                return "";
            }

            try {
                return String.format("%s", TimeUnit.NANOSECONDS.toMillis(endTime - startTime));
            } catch (Exception e) {
                return "";
            }
        }
    }

    // 过程常量
    public static final class Constants {
        /**
         * Passed to onFindLocation as the location type. The first two are also the keys
         * notifyFail uses to pick which source failed, while the last-known type only ever reaches
         * the listener.
         */
        public static final String TYPE_GOOGLE = "type_google";
        public static final String TYPE_ANDROID = "type_android";
        public static final String TYPE_ANDROID_LAST_KNOWN_LOCATION = "type_android_last_known_location";

        public static final int GOOGLE_LOCATION_TIMEOUT = 5000;//毫秒
        public static final int ANDROID_LOCATION_TIMEOUT = 5000;//毫秒
        public static final long LAST_KNOWN_LOCATION_MAX_AGE = 60000; //1分钟
    }
}
