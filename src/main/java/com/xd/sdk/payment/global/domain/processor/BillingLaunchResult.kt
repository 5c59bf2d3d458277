/*
 * Reports whether opening the billing flow worked: either a purchase update is now awaited, or
 * launching failed with an exception.
 */
package com.xd.sdk.payment.global.domain.processor

import com.xd.sdk.payment.global.model.BillingException

/**
 * 拉起 Google Play BillingFlow 的结果。
 *
 * 当前关注的是拉起收银台是否成功，不负责计算后续购买业务错误类型。
 */
internal sealed class BillingLaunchResult {
    object AwaitingPurchaseUpdate : BillingLaunchResult()
    data class LaunchFailed(val billingException: BillingException) : BillingLaunchResult()
}
