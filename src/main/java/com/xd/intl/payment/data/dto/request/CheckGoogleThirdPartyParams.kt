package com.xd.intl.payment.data.dto.request

/**
 * Request body for checkGoogleThirdPartyStatus; urlParams and extra are sent as nested objects.
 */
data class CheckGoogleThirdPartyParams(
    // 用户信息
    val countryCode: String,            // 国家代号
    val currency: String,               // 币种
    val productSkuCode: String,         // 商品SkuCode

    val roleId: String,                 // 游戏 RoleId
    val serverId: String,               // 游戏 ServerId

    // 三方支付所需参数
    val urlParams: ThirdPartyUrlParams,

    // 补充参数
    val extra: ThirdPartyExtraParams
)
