package com.xd.intl.payment.entities

/**
 * Status of an order, polled by the QR pay dialog. status is "success", "failure", "cancel", or
 * anything else (e.g. "pending") while the order is still unpaid.
 */
data class OrderStatusData(val status: String? = null) {

    val isSuccess: Boolean
        get() = status == "success"

    val isFailure: Boolean
        get() = status == "failure"

    val isCancel: Boolean
        get() = status == "cancel"
}
