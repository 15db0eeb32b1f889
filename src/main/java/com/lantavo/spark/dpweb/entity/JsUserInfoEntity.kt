package com.lantavo.spark.dpweb.entity

/**
 * 页面所需用户信息
 */
data class JsUserInfoEntity(
    /**
     * 证件认证是否完成
     */
    val bindCardFlag: Boolean? = false,
    /**
     * 生物识别的身份标识
     */
    val biometricToken: String? = null,
    val email: String? = null,
    val emailMarketingOptedStatus: String? = null,
    val emailMarketingOptedTime: String? = null,
    val firstName: String? = null,
    val id: String? = null,
    val lastName: String? = null,
    val mobileNo: String? = null,
    val mobileNoPrefix: String? = null,
    val renewalCustomerEmail: String? = null,
    val renewalType: String? = null,
    /**
     * 页面token
     */
    val token: String? = null,
    /**
     * 用户是否完成密码设置
     */
    val updatePwdFlag: Boolean? = false
)
