package com.xd.intl.payment.entities

/**
 * Response of the purchase certificate upload.
 */
data class SubmitOrderResult(val isSuccess: Boolean = false)
