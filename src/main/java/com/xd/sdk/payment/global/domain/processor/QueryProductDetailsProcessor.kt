/*
 * Queries Google Play product details for a list of ids and reports them through an
 * XDGPaymentCallback, mapped to the SDK's GoogleProductDetails model. Code 0 carries the mapped
 * list; code -1 carries a message and null data.
 */
package com.xd.sdk.payment.global.domain.processor

import com.android.billingclient.api.QueryProductDetailsResult
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.ioToMain
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.global.data.mapper.BillingMapper
import com.xd.sdk.payment.global.data.repository.BillingRepository
import io.reactivex.observers.DisposableSingleObserver

/**
 * 把 Billing 原始商品信息转换为 SDK 对外模型。
 */
internal class QueryProductDetailsProcessor(
    private val billingRepository: BillingRepository
) {

    fun process(
        productIds: List<String>?,
        productType: String,
        callback: XDGPaymentCallback<List<GoogleProductDetails>>
    ) {
        // Rejected before any billing call, so this callback fires synchronously on the caller's
        // thread.
        if (productIds.isNullOrEmpty()) {
            callback.onPaymentCallback(XDGPaymentResult(-1, "productIds is null or empty"), null)
            return
        }

        billingRepository.queryProductDetailsAsync(
            productIds = productIds,
            productType = productType
        ).ioToMain().subscribe(object : DisposableSingleObserver<QueryProductDetailsResult>() {
            override fun onSuccess(queryResult: QueryProductDetailsResult) {
                // Products Billing could not fetch are only logged; success is still reported with
                // whatever subset was fetched, which may be empty.
                queryResult.unfetchedProductList.forEach { unfetchedProduct ->
                    XDLogger.w(
                        "queryProductDetails unfetched: productId=${unfetchedProduct.productId}, " +
                            "statusCode=${unfetchedProduct.statusCode}"
                    )
                }
                callback.onPaymentCallback(
                    XDGPaymentResult(0, "获取商品列表成功"),
                    BillingMapper.toGoogleProductDetailsList(queryResult.productDetailsList)
                )
            }

            override fun onError(throwable: Throwable) {
                XDLogger.e("queryProductDetails error: ${throwable.message}")
                callback.onPaymentCallback(
                    XDGPaymentResult(-1, throwable.message ?: "queryProductDetails error"),
                    null
                )
            }
        })
    }
}
