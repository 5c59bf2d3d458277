@file:JvmName("RepayOrderItemKt")

package com.xd.sdk.payment.global.model

/**
 * 应用内补单
 *
 * @property platform 平台
 * @property supplyStatus 补单状态
 * @property productId SkuId
 * @property tradeNo 一笔资金流交易的唯一单号
 * @property price 订单金额
 */
data class RepayOrderItem(
    val tradeNo: String,
    val productId: String,
    val supplyStatus: Int,
    val platform: Int,
    val price: String = "",
)

/**
 * 将补单列表转成界面显示的列表
 */
fun List<RepayOrderItem>.toUiRepayOrderList(): List<RepayOrderItem> {
    val tempList = mutableListOf<RepayOrderItem>()
    var iosRepayOrderItem: RepayOrderItem? = null
    // Only the last platform-1 order is kept, and it skips the supplyStatus filter. Empty input
    // gives an empty list.
    forEach { orderItem ->
        when {
            // 平台为 1 的订单单独保留，最后放到列表首位
            orderItem.platform == 1 -> {
                iosRepayOrderItem = orderItem
            }
            // 只保留补单状态为 1 的订单
            orderItem.supplyStatus == 1 -> {
                tempList.add(orderItem)
            }
        }
    }

    iosRepayOrderItem?.let {
        // Inserted after filtering, so it leads whatever its input position.
        tempList.add(0, it)
    }

    return tempList
}
