/*
 * Pairs a purchase token with a product id, either of which may be null.
 */
package com.xd.intl.payment.entities

data class XDGPendingPurchase(val purchaseToken: String?, val productId: String?)
