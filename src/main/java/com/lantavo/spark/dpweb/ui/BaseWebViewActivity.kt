package com.lantavo.spark.dpweb.ui

import android.view.View
import androidx.fragment.app.FragmentActivity

/**
 * 页面 Activity 基类，提供统一的点击回调入口。
 */
open class BaseWebViewActivity : FragmentActivity(), View.OnClickListener {

    /**
     * onClick 统一入口：默认空实现，子类按需覆盖。
     */
    override fun onClick(v: View?) {
    }
}
