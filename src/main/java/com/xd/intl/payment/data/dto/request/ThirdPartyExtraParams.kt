/*
 * Carries the product id and price for a third-party check.
 */
package com.xd.intl.payment.data.dto.request

data class ThirdPartyExtraParams(
    val productId: String,  // 商品Id
    val price: Long         // 商品价格
)
