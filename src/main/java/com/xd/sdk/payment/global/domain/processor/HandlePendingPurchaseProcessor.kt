/*
 * Finds in-app purchases that are paid but not yet acknowledged and hands each one to the result
 * handler for background handling. It logs the run's start, the progress of each purchase, and the
 * run's end or failure. An atomic flag lets only one run proceed at a time. The flag is set on
 * entry and cleared in both the success and error callbacks, so overlapping calls return early
 * until the query completes. Filtering runs before ioToMain and handling runs after it.
 */
package com.xd.sdk.payment.global.domain.processor

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.ioToMain
import com.xd.sdk.payment.global.data.repository.BillingRepository
import com.xd.sdk.payment.global.internal.PurchaseResultHandler

import io.reactivex.observers.DisposableSingleObserver

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 处理遗留的已支付但未确认（未 acknowledge）的订单。
 *
 * 与正常购买链路不同，这里没有 PaymentSession，直接交给后台补发处理。
 */
internal class HandlePendingPurchaseProcessor(
    private val billingRepository: BillingRepository,
    private val purchaseResultHandler: PurchaseResultHandler
) {
    private val processing = AtomicBoolean(false)

    fun process() {
        // compareAndSet succeeds only when no run is active. For example, a second call made while
        // the first query is still pending finds true and returns without querying.
        if (!processing.compareAndSet(false, true)) {
            XDLogger.i("handlePendingPurchases is running, skip duplicate process call")
            return
        }

        // The run-level trace uses an empty product id, unlike the per-purchase traces created
        // below.
        val processTrace = PaymentLogTrace.googlePending("")
        PaymentLogger.pendingPurchaseStart(processTrace)

        billingRepository.queryPurchasesAsync(BillingClient.ProductType.INAPP)
            .map { purchases ->
                purchases.filter { purchase ->
                    XDLogger.i("handlePendingPurchases: pending purchase(s): state=${purchase.purchaseState}, isAcknowledged=${purchase.isAcknowledged}, orderId=${purchase.orderId}, profileId=${purchase.accountIdentifiers?.obfuscatedProfileId}")
                    // A purchase is kept only if it is PURCHASED, not acknowledged, and has both a
                    // non-empty order id and a non-empty profile identifier; pending-state
                    // purchases are dropped.
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged
                            && !purchase.orderId.isNullOrEmpty()
                            && !purchase.accountIdentifiers?.obfuscatedProfileId.isNullOrEmpty()
                }
            }
            .ioToMain()
            .subscribe(object : DisposableSingleObserver<List<Purchase>>() {
                override fun onSuccess(purchases: List<Purchase>) {
                    XDLogger.i("handlePendingPurchases: found ${purchases.size} pending purchase(s)")
                    purchases.forEachIndexed { index, purchase ->
                        val productId = purchase.products.firstOrNull().orEmpty()
                        val purchaseTrace = PaymentLogTrace.googlePending(productId)
                        PaymentLogger.pendingPurchaseProcess(
                            purchaseTrace,
                            productId,
                            index,
                            purchases.size
                        )
                        purchaseResultHandler.handleBackgroundPurchase(purchase, purchaseTrace)
                    }
                    PaymentLogger.pendingPurchaseEnd(processTrace)
                    // The flag is cleared only after every filtered purchase has been passed to
                    // the handler.
                    processing.set(false)
                }

                override fun onError(e: Throwable) {
                    PaymentLogger.pendingPurchaseFailed(
                        processTrace,
                        e.message
                    )
                    // Clearing the flag on error as well lets a later call retry the query.
                    processing.set(false)
                    XDLogger.e("handlePendingPurchases error: ${e.message}")
                }
            })
    }
}
