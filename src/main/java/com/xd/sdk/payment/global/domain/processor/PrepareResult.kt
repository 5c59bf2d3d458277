/*
 * Outcome of preparing a payment, naming the next step together with its ProductDetails. The step
 * is a third-party payment page at a URL, an existing purchase found for a promotion, or a
 * billing-flow launch. The last two carry the price info. Being sealed lets a when over it be
 * exhaustive.
 */
package com.xd.sdk.payment.global.domain.processor

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.xd.sdk.payment.global.model.ProductPriceInfo

sealed class PrepareResult {
    /**
     * 需要拉起支付页面
     */
    data class ThirdPartyPayment(
        val url: String,
        val productDetails: ProductDetails
    ) : PrepareResult()

    /**
     * 找到可用 Promotion
     */
    data class PromotionFound(
        val purchase: Purchase,
        val productDetails: ProductDetails,
        val priceInfo: ProductPriceInfo
    ) : PrepareResult()

    /**
     * 需要拉起支付流程
     */
    data class LaunchBillingFlow(
        val productDetails: ProductDetails,
        val priceInfo: ProductPriceInfo
    ) : PrepareResult()
}
