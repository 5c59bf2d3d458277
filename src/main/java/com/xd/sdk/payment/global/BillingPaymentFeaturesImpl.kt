/*
 * Implements the payment feature interface for Google billing. Each request is delegated to
 * BillingPaymentManager, except refund checks, which go to a QueryRepayOrdersProcessor built for
 * each call. Payment requests first turn PaymentParams into a BillingOrderContext, while promotion
 * handling passes the params through unchanged. Results reach the caller only through the supplied
 * XDGPaymentCallback.
 */
package com.xd.sdk.payment.global

import android.app.Activity
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.payment.api.IPaymentFeatures
import com.xd.intl.payment.api.PaymentParams
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.entities.XDGPendingPurchase
import com.xd.sdk.payment.global.data.repository.RepayOrderRepositoryImpl
import com.xd.sdk.payment.global.domain.processor.QueryRepayOrdersProcessor
import com.xd.sdk.payment.global.internal.BillingOrderContext

internal class BillingPaymentFeaturesImpl : IPaymentFeatures {
    override fun queryWithProductIds(
        productIds: List<String>?,
        callback: XDGPaymentCallback<List<GoogleProductDetails>>
    ) {
        BillingPaymentManager.queryWithProductIds(productIds, callback)
    }

    override fun payWithParams(
        activity: Activity,
        params: PaymentParams,
        trace: PaymentLogTrace,
        callback: XDGPaymentCallback<Any>
    ) {
        // The manager receives this derived context rather than the raw params.
        val context = BillingOrderContext.fromPaymentParams(params)
        BillingPaymentManager.startPaymentProcess(activity, context, trace, callback)
    }

    override fun queryPromotionPurchases(callback: XDGPaymentCallback<List<XDGPendingPurchase>>) {
        BillingPaymentManager.queryPromotionPurchases(callback = callback)
    }

    override fun handlePromotionPurchases(
        activity: Activity,
        params: PaymentParams,
        trace: PaymentLogTrace,
        callback: XDGPaymentCallback<Any>
    ) {
        BillingPaymentManager.handlePromotionPurchases(activity, params, trace, callback)
    }

    override fun checkRefundStatusWithUI(
        activity: Activity,
        callback: XDGPaymentCallback<Any>
    ) {
        // A fresh processor and repository are built on every call, so this class keeps no state
        // between refund checks.
        QueryRepayOrdersProcessor(RepayOrderRepositoryImpl()).process(activity, callback)
    }
}
