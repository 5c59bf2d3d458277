package com.xd.sdk.payment.global.model

/**
 * 应用内补单
 *
 * @property platform 平台
 * @property supplyStatus 补单状态
 * @property productId SkuId
 * @property tradeNo 一笔资金流交易的唯一单号
 * @property price 订单金额
 */
data class RepayOrderItem(
    val tradeNo: String,
    val productId: String,
    val supplyStatus: Int,
    val platform: Int,
    val price: String = "",
)
