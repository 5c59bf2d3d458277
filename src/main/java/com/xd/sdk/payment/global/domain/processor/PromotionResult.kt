/*
 * Outcome of the promotion prompt: accepted, declined, or failed with a message.
 */
package com.xd.sdk.payment.global.domain.processor

sealed class PromotionResult {
    object Confirmed : PromotionResult()
    object UserCanceled : PromotionResult()
    data class Error(val message: String) : PromotionResult()
}
