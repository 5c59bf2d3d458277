package com.xd.sdk.payment.global.model

/**
 * Google商品价格信息
 */
data class ProductPriceInfo(
    val price: Double,
    val currency: String,
)
