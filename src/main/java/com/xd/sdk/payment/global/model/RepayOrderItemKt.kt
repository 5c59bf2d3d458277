@file:JvmName("RepayOrderItemKt")

package com.xd.sdk.payment.global.model

/**
 * 将补单列表转成界面显示的列表
 */
fun List<RepayOrderItem>.toUiRepayOrderList(): List<RepayOrderItem> {
    val tempList = mutableListOf<RepayOrderItem>()
    var repayAlipayOrderItem: RepayOrderItem? = null
    // Only the last platform-1 order is kept, and it skips the supplyStatus filter. Empty input
    // gives an empty list.
    forEach { orderItem ->
        when {
            // 平台为 1 的订单单独保留，最后放到列表首位
            orderItem.platform == 1 -> {
                repayAlipayOrderItem = orderItem
            }
            // 只保留补单状态为 1 的订单
            orderItem.supplyStatus == 1 -> {
                tempList.add(orderItem)
            }
        }
    }

    repayAlipayOrderItem?.let {
        // Inserted after filtering, so it leads whatever its input position.
        tempList.add(0, it)
    }

    return tempList
}
