/*
 * Holds the URL parameters sent with a Google third-party payment check.
 */
package com.xd.intl.payment.data.dto.request

import com.google.gson.annotations.SerializedName

/**
 * Gson writes redirectUri under the JSON key redirect_uri.
 */
data class ThirdPartyUrlParams(
    val orderId: String,    // 订单号
    val extras: String,     // 透传参数
    val region: String?,    // 大区
    val appId: String,
    val lang: String,       // 语种
    val eventSessionId: String,
    val sdkVer: String,     // sdk版本
    val platform: String,   // 支付平台
    val wxApp: String,
    @SerializedName("redirect_uri")
    val redirectUri: String,    // 回调Uri
    val env: String         // 环境
)
