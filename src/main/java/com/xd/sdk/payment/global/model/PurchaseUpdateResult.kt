/*
 * Models the outcome of a purchase update as a success with its Purchase, a cancellation, or a
 * failure with debug text, and each case keeps the response code.
 */
package com.xd.sdk.payment.global.model

import com.android.billingclient.api.Purchase

sealed class PurchaseUpdateResult private constructor(open val respCode: Int) {

    data class Success(override val respCode: Int, val purchase: Purchase) : PurchaseUpdateResult(respCode)

    data class Canceled(override val respCode: Int) : PurchaseUpdateResult(respCode)

    data class Failed(override val respCode: Int, val debugMsg: String) : PurchaseUpdateResult(respCode)
}
