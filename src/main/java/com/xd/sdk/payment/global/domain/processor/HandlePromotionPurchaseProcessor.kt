/*
 * Resumes a purchase identified by a token already stored in the order context. It queries the
 * user's in-app purchases and picks the one whose token matches. It then passes that purchase to
 * the result handler inside a new payment session built from the given activity, order context,
 * trace and callback. Each failure path reports code -1 through the callback and stops. On
 * success, this class does not call the callback itself and leaves it to travel with the session.
 */
package com.xd.sdk.payment.global.domain.processor

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.ioToMain
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.global.data.repository.BillingRepository
import com.xd.sdk.payment.global.internal.BillingOrderContext
import com.xd.sdk.payment.global.internal.PaymentSession
import com.xd.sdk.payment.global.internal.PurchaseResultHandler

import io.reactivex.observers.DisposableSingleObserver

import java.lang.ref.WeakReference

internal class HandlePromotionPurchaseProcessor(
    private val billingRepository: BillingRepository,
    private val purchaseResultHandler: PurchaseResultHandler
) {
    fun process(
        activity: Activity,
        orderContext: BillingOrderContext,
        trace: PaymentLogTrace,
        callback: XDGPaymentCallback<Any>
    ) {
        val token = orderContext.pendingPurchaseToken
        // A null or empty token fails before any query is made.
        if (token.isNullOrEmpty()) {
            XDLogger.e("pendingPurchaseToken is empty")
            callback.onPaymentCallbackReal(XDGPaymentResult(-1, "pendingPurchaseToken is empty"), null)
            return
        }

        billingRepository.queryPurchasesAsync(BillingClient.ProductType.INAPP)
            .ioToMain()
            .subscribe(object : DisposableSingleObserver<List<Purchase>>() {
                override fun onSuccess(purchaseList: List<Purchase>) {
                    // Only the first purchase with an exactly equal token is used. Its state and
                    // acknowledgement are not checked here, unlike in the pending processor.
                    val purchase = purchaseList.firstOrNull { it.purchaseToken == token }
                    if (purchase == null) {
                        XDLogger.e("pending purchase not found by token")
                        callback.onPaymentCallbackReal(
                            XDGPaymentResult(-1, "pending purchase not found by token"),
                            null
                        )
                        return
                    }
                    // The restore-start log is written only once a matching purchase has been
                    // found.
                    PaymentLogger.promotionPurchaseRestoreStart(trace)
                    purchaseResultHandler.handleActivePurchase(
                        purchase,
                        PaymentSession(
                            WeakReference(activity),
                            orderContext,
                            trace,
                            callback
                        )
                    )
                }

                override fun onError(throwable: Throwable) {
                    // Query errors reach the caller with the throwable's message included in the
                    // result text.
                    val message = "query promotion purchase failed: ${throwable.message}"
                    XDLogger.e(message)
                    callback.onPaymentCallbackReal(XDGPaymentResult(-1, message), null)
                }
            })
    }
}
