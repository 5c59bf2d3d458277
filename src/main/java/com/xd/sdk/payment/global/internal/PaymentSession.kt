/*
 * Groups the state that one payment run shares across its steps: the activity, order context, log
 * trace and result callback, plus a price that a later step may set.
 */
package com.xd.sdk.payment.global.internal

import android.app.Activity
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.sdk.payment.global.model.ProductPriceInfo
import java.lang.ref.WeakReference

/**
 * 支付会话状态持有者，统一管理一次支付流程中需要跨步骤共享的状态
 *
 * @param activityRef Activity弱引用，避免内存泄漏
 * @param orderContext 订单上下文
 * @param logTrace 日志追踪器
 * @param paymentCallback 支付结果回调
 */
class PaymentSession(
    val activityRef: WeakReference<Activity>,
    val orderContext: BillingOrderContext,
    val logTrace: PaymentLogTrace,
    val paymentCallback: XDGPaymentCallback<Any>
) {
    var priceInfo: ProductPriceInfo? = null

    val productId: String get() = orderContext.productId

    /**
     * This is null once the activity has been garbage collected, so callers must check it before
     * use.
     */
    val activity: Activity? get() = activityRef.get()
}
