/*
 * Three outcomes of the third-party payment page. Only ContinueWithBilling carries data, the
 * product details to buy through Billing.
 */
package com.xd.sdk.payment.global.domain.processor

import com.android.billingclient.api.ProductDetails

/**
 * 用户返回后的判断结果。
 */
sealed class ThirdPartyResult {
    object PaymentSuccess : ThirdPartyResult()
    data class ContinueWithBilling(val productDetails: ProductDetails) : ThirdPartyResult()
    object UserCanceled : ThirdPartyResult()
}
