package com.lantavo.spark.dpweb.entity

/**
 * @description: 消息通知事件
 */
data class JsSendEventEntity(
    /**
     * 生命周期名称
     */
    var lifecycleName: String? = null,

    var appId: String,

    /**
     * 发送事件传递的信息
     */
    var data: String? = null
)
