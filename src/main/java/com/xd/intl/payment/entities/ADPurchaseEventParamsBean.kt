package com.xd.intl.payment.entities

/**
 * Purchase event of a native CN payment, carried as the callback data of an AbsPayTask and logged
 * to the ads SDK on success.
 */
data class ADPurchaseEventParamsBean(
    val orderID: String?,
    val productID: String?,
    val revenue: Double,
    val currency: String?,
    val quantity: String,
    val productName: String,
    val paymentChannel: String
)
