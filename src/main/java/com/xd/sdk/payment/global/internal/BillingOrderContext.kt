/*
 * Holds the order data carried through a billing flow. It is built from PaymentParams for a normal
 * purchase or from a RepayOrderItem for repayment. orderId and promotion are mutable so that later
 * steps can fill them in.
 */
package com.xd.sdk.payment.global.internal

import com.xd.intl.payment.api.PaymentParams
import com.xd.sdk.payment.global.model.RepayOrderItem

/**
 * 统一订单上下文，封装订单相关数据
 * @param gameOrderId 游戏订单号
 * @param productId 商品ID
 * @param roleId 游戏角色ID
 * @param serverId 游戏区服ID
 * @param ext 透传字段
 * @param orderType 订单类型：0普通支付 1补单
 * @param subOrderType 子订单类型
 * @param isReplenishment 是否为补单流程
 */
data class BillingOrderContext(
    val gameOrderId: String,
    val productId: String,
    val roleId: String,
    val serverId: String,
    val ext: String,
    val orderType: Int,
    val subOrderType: Int,
    val isReplenishment: Boolean,
    val pendingPurchaseToken: String? = null,
    var orderId: String = "",
    var promotion: Boolean = false
) {
    companion object {
        /**
         * 从PaymentParams创建普通支付的上下文
         */
        fun fromPaymentParams(
            params: PaymentParams,
            orderType: Int = 0,
            subOrderType: Int = 0,
            isReplenishment: Boolean = false
        ): BillingOrderContext {
            // Each null text field in params becomes an empty string, while pendingPurchaseToken
            // keeps its null. With no extra arguments, orderType is 0, subOrderType is 0 and
            // isReplenishment is false.
            return BillingOrderContext(
                gameOrderId = params.gameOrderId ?: "",
                productId = params.productId ?: "",
                roleId = params.roleId ?: "",
                serverId = params.serverId ?: "",
                ext = params.ext ?: "",
                orderType = orderType,
                subOrderType = subOrderType,
                isReplenishment = isReplenishment,
                pendingPurchaseToken = params.pendingPurchaseToken
            )
        }

        /**
         * 从RepayOrderItem创建补单流程的上下文（orderId = tradeNo）
         */
        fun fromRepayOrder(repayOrder: RepayOrderItem): BillingOrderContext {
            // A repay item supplies only productId and tradeNo, so the game, role, server and ext
            // fields stay empty. tradeNo goes straight into orderId. orderType is 1 while
            // isReplenishment is false.
            return BillingOrderContext(
                gameOrderId = "",
                productId = repayOrder.productId,
                roleId = "",
                serverId = "",
                ext = "",
                orderType = 1,  // 补单流程
                subOrderType = 0,
                isReplenishment = false,
                orderId = repayOrder.tradeNo
            )
        }
    }
}
