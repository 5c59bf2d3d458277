/*
 * Builds the re-supply order list. It fetches orders from the payment API, maps each DTO to a
 * RepayOrderItem with a fallback price, then asks BillingPaymentManager for Google Play prices of
 * platform-2 items and swaps them in by product ID. The price query waits for the server list, and
 * a failure there never fails the result.
 */
package com.xd.sdk.payment.global.data.repository

import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.data.dto.response.RepayOrderDto
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.utils.PaymentApiManager
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.global.BillingPaymentManager
import com.xd.sdk.payment.global.model.RepayOrderItem
import io.reactivex.Single

/**
 * 默认补单订单仓库实现。
 */
class RepayOrderRepositoryImpl : RepayOrderRepository {

    override fun fetchRefundList(): Single<List<RepayOrderItem>> {
        // A failure of queryRepayOrders itself is not caught and reaches the subscriber as an
        // error.
        return PaymentApiManager.queryRepayOrders().flatMap { response ->
            val repayOrderList = response.list.orEmpty().map(::toRepayOrderItem)
            // 谷歌价格只有在补单列表已经拿到后才补进去。
            val productIds = collectAndroidProductIds(repayOrderList)
            // With no platform-2 items the billing query is skipped, and an empty map leaves every
            // item's fallback price in place.
            if (productIds.isEmpty()) {
                Single.just(
                    fillGooglePrices(
                        repayOrders = repayOrderList,
                        priceMap = emptyMap()
                    )
                )
            } else {
                // Any price-query failure, including a non-zero result code, becomes an empty map,
                // so the list is still emitted with fallback prices.
                queryGooglePriceMap(productIds)
                    .onErrorReturnItem(emptyMap())
                    .map { priceMap ->
                        fillGooglePrices(
                            repayOrders = repayOrderList,
                            priceMap = priceMap
                        )
                    }
            }
        }
    }

    /**
     * IDs are not de-duplicated, and a null product ID reaches this list as an empty string from
     * toRepayOrderItem.
     */
    private fun collectAndroidProductIds(repayOrderList: List<RepayOrderItem>): List<String> {
        // platform 为 2 表示谷歌（Android）订单
        return repayOrderList
            .filter { it.platform == 2 }
            .map { it.productId }
    }

    private fun queryGooglePriceMap(productIds: List<String>): Single<Map<String, String>> {
        return Single.create { emitter ->
            BillingPaymentManager.queryWithProductIds(productIds, object : XDGPaymentCallback<List<GoogleProductDetails>>() {
                override fun onPaymentCallback(
                    result: XDGPaymentResult,
                    data: List<GoogleProductDetails>?
                ) {
                    if (emitter.isDisposed) {
                        return
                    }
                    if (result.code != 0) {
                        emitter.onError(
                            IllegalStateException(
                                result.debugMessage ?: "query product details failed"
                            )
                        )
                        return
                    }
                    // When code is 0 and data is null, the result is an empty map, not an error.
                    emitter.onSuccess(buildPriceMap(data.orEmpty()))
                }
            })
        }
    }

    private fun buildPriceMap(detailsList: List<GoogleProductDetails>): Map<String, String> {
        return buildMap {
            detailsList.forEach { details ->
                put(details.productId, details.formatProductPrice())
            }
        }
    }

    /**
     * Because "0" is non-empty, a product with no one-time offer still replaces the item's
     * fallback price with "0" in fillGooglePrices.
     */
    private fun GoogleProductDetails.formatProductPrice(): String {
        // 取第一档 one-time 价格，没有时返回 "0"。
        return oneTimePurchaseOfferDetailsList
            .firstOrNull()
            ?.formattedPrice
            ?: "0"
    }

    private fun fillGooglePrices(
        repayOrders: List<RepayOrderItem>,
        priceMap: Map<String, String>
    ): List<RepayOrderItem> {
        return repayOrders.map { repayOrder ->
            // 没匹配到价格时保持原样，避免把空字符串覆盖掉接口里已经携带的金额字段。
            val resolvedPrice = priceMap[repayOrder.productId]
            // Matching uses productId alone, not platform, so a non-Google item that shares an ID
            // with a priced product also takes that price.
            if (resolvedPrice.isNullOrEmpty()) {
                repayOrder
            } else {
                repayOrder.copy(price = resolvedPrice)
            }
        }
    }

    /**
     * Example: with currency "USD" and refundAmount 4.99, the fallback price is "USD$4.99". When
     * both are null it is "$0.0".
     */
    private fun toRepayOrderItem(dto: RepayOrderDto): RepayOrderItem {
        return RepayOrderItem(
            tradeNo = dto.tradeNo ?: "",
            productId = dto.productId ?: "",
            supplyStatus = dto.supplyStatus,
            platform = dto.platform,
            // 默认价格为 币种 + '$' + 退款金额，查到谷歌价格后会被替换
            price = "${dto.currency.orEmpty()}$${dto.refundAmount ?: 0.0}"
        )
    }
}
