/*
 * Queries Google Play purchases of one product type through the repository, keeps only purchased
 * ones whose order ID is null or empty, maps them to pending-purchase objects and passes them to
 * the callback. The Single chain runs the filter and then the mapper before ioToMain, so both
 * steps run wherever the repository's Single emits. Exactly one callback is made: code 0 with the
 * list on success, or -1 with a message and a null list on any error from the query or the
 * mapping.
 */
package com.xd.sdk.payment.global.domain.processor

import com.android.billingclient.api.Purchase
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.ioToMain
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.XDGPendingPurchase
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.global.data.mapper.BillingMapper
import com.xd.sdk.payment.global.data.repository.BillingRepository
import io.reactivex.observers.DisposableSingleObserver

/**
 * 查询促销购买列表用例。
 * 协调 Google Play Billing 查询 + 订单映射。
 */
class QueryPromotionPurchasesProcessor(private val billingRepository: BillingRepository) {

    fun process(productType: String, callback: XDGPaymentCallback<List<XDGPendingPurchase>>) {
        billingRepository.queryPurchasesAsync(productType)
            // 已购买且没有订单号的购买视为促销购买
            .map { purchases -> purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && it.orderId.isNullOrEmpty() } }
            .map { purchases -> BillingMapper.toXDGPendingPurchaseList(purchases) }
            .ioToMain()
            .subscribe(object : DisposableSingleObserver<List<XDGPendingPurchase>>() {
                override fun onSuccess(promotionPurchases: List<XDGPendingPurchase>) {
                    // No emptiness check is made, so a query that finds no promotion purchases
                    // still reports code 0 with an empty list rather than null.
                    callback.onPaymentCallback(
                        XDGPaymentResult(
                            0,
                            "获取促销购买列表成功"
                        ), promotionPurchases
                    )
                }

                override fun onError(throwable: Throwable) {
                    // The same prefixed text is both logged and returned, so the callback message
                    // matches the log. A throwable with no message falls back to "unknown error".
                    val msg = "获取促销购买列表失败: ${throwable.message ?: "unknown error"}"
                    XDLogger.e("queryPromotionPurchases error: $msg")
                    callback.onPaymentCallback(
                        XDGPaymentResult(
                            -1,
                            msg
                        ), null
                    )
                }
            })
    }
}
