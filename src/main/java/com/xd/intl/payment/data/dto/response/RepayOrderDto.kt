package com.xd.intl.payment.data.dto.response

/**
 * A refunded order the user still owes.
 *
 * @param supplyStatus 1 needs repay, 5 being supplied
 * @param platform     1 iOS, 2 Google
 */
data class RepayOrderDto(
    val tradeNo: String? = null,
    val productId: String? = null,
    val supplyStatus: Int = 0,
    val platform: Int = 0,
    val currency: String? = null,
    val refundAmount: Double? = null
)
