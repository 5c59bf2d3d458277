/*
 * Consumes a purchase through BillingRepository, letting only one consume chain run per purchase
 * token at a time. process derives a product ID and a transaction number for logging, skips
 * purchases that are not PURCHASED or are already acknowledged, and then consumes on the IO
 * scheduler. A consume that fails with a retryable BillingException is tried again every five
 * seconds. Each failure and the final outcome are logged through PaymentLogger. A token stays in
 * the shared set from entry until an early return or the end of the consume stream.
 */
package com.xd.sdk.payment.global.domain.processor

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.XDLogger
import com.xd.sdk.payment.global.data.repository.BillingRepository
import com.xd.sdk.payment.global.internal.PaymentSession
import com.xd.sdk.payment.global.model.BillingException
import io.reactivex.Flowable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class NotifyPurchaseProcessedProcessor(
    private val billingRepository: BillingRepository
) {

    // 正在处理中的 purchaseToken 集合，防止重复处理
    private val processingTokens = Collections.newSetFromMap<String>(ConcurrentHashMap())

    companion object {
        // There is no attempt limit, so a retryable error keeps retrying at this interval.
        private const val RETRY_DELAY_SECONDS = 5L
    }

    fun process(purchase: Purchase, session: PaymentSession?, trace: PaymentLogTrace) {
        val purchaseToken = purchase.purchaseToken

        if(!processingTokens.add(purchaseToken)){
            XDLogger.i("skip notify purchase processed, purchase for productID: ${purchase.products.firstOrNull()} is processing...")
            return
        }

        // Example: a purchase with an empty product list and a null session logs product ID "-1".
        val productId = purchase.products.firstOrNull() ?: session?.productId ?: "-1"
        val tranNo = purchase.accountIdentifiers?.obfuscatedProfileId?.takeIf { it.isNotEmpty() }
            ?: session?.orderContext?.orderId.orEmpty()

        PaymentLogger.startConsumePurchase(trace, productId, tranNo, purchase.orderId)

        // The token is released so that a later call can try again once the purchase reaches
        // PURCHASED.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            val error = "purchase state is not PURCHASED, value is ${purchase.purchaseState}"
            XDLogger.w("NotifyPurchaseProcessed: $error")
            PaymentLogger.consumePurchaseFailed(trace, productId, tranNo, purchase.orderId, error)
            processingTokens.remove(purchaseToken)
            return
        }

        if (purchase.isAcknowledged) {
            val error = "skip notify, purchase is already acknowledged"
            XDLogger.w("NotifyPurchaseProcessed: $error")
            PaymentLogger.consumePurchaseFailed(trace, productId, tranNo, purchase.orderId, error)
            processingTokens.remove(purchaseToken)
            return
        }

        // Each error goes through retryWhen. A timer emission resubscribes to consumeAsync after
        // the delay, while Flowable.error ends the chain in onError. Because every failure is
        // logged here, a final failure is logged twice.
        billingRepository.consumeAsync(purchaseToken)
            .retryWhen { errorFlow ->
                errorFlow.flatMap { throwable ->
                    PaymentLogger.consumePurchaseFailed(
                        trace,
                        productId,
                        tranNo,
                        purchase.orderId,
                        throwable.message
                    )
                    if (isRetryableError(throwable)) {
                        XDLogger.w("notify purchase processed retry in ${RETRY_DELAY_SECONDS}s: ${throwable.message}")
                        Flowable.timer(RETRY_DELAY_SECONDS, TimeUnit.SECONDS)
                    } else {

                        Flowable.error(throwable)
                    }
                }
            }
            .doFinally { processingTokens.remove(purchaseToken) }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.single())
            .subscribe(object : DisposableSingleObserver<String>() {
                override fun onSuccess(t: String) {
                    XDLogger.i("notify purchase processed success for productId: $productId")
                    if(EnvHelper.isLogDebuggable()){
                        XDLogger.d("notify purchase processed success, purchaseToken: $purchaseToken")
                    }
                    PaymentLogger.consumePurchaseSuccess(trace, productId, tranNo, purchase.orderId)
                }

                override fun onError(e: Throwable) {
                    XDLogger.e("notify purchase processed failed: ${e.message}")
                    PaymentLogger.consumePurchaseFailed(trace, productId, tranNo, purchase.orderId, e.message)
                }

            })
    }

    /**
     * Example: a BillingException with SERVICE_UNAVAILABLE returns true, ITEM_NOT_OWNED or
     * DEVELOPER_ERROR returns false, and any other throwable type returns false.
     */
    internal fun isRetryableError(throwable: Throwable): Boolean {
        if (throwable !is BillingException) {
            return false;
        }
        return throwable.responseCode != BillingClient.BillingResponseCode.ITEM_NOT_OWNED
                && throwable.responseCode != BillingClient.BillingResponseCode.DEVELOPER_ERROR
    }
}
