/*
 * Turns a Play Billing ProductDetails into a plain immutable snapshot. Builder reads every field
 * it keeps from the ProductDetails when it is constructed, and converts each one-time purchase
 * offer into a GoogleOneTimePurchaseOfferDetails. build() then only copies those stored values.
 * Because of this, a Builder reflects the ProductDetails as it was when the Builder was made.
 */
package com.xd.intl.payment.entities

import com.android.billingclient.api.ProductDetails
import kotlin.jvm.JvmStatic

data class GoogleProductDetails(
    val originString: String,
    val description: String,
    val name: String,
    val productId: String,
    val productType: String,
    val title: String,
    val oneTimePurchaseOfferDetailsList: List<GoogleOneTimePurchaseOfferDetails>
) {
    data class GoogleOneTimePurchaseOfferDetails(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val offerToken: String,
        val offerId: String?,
        val purchaseOptionId: String?,
        val fullPriceMicros: Long?,
        val offerTags: List<String>?
    ) {
        /**
         * Normalizes library values while copying. A null offerToken is stored as an empty string.
         * A fullPriceMicros of zero or below becomes null, so 0 gives null while 1990000 is kept.
         */
        constructor(oneTimePurchaseOfferDetails: ProductDetails.OneTimePurchaseOfferDetails) : this(
            formattedPrice = oneTimePurchaseOfferDetails.formattedPrice,
            priceAmountMicros = oneTimePurchaseOfferDetails.priceAmountMicros,
            priceCurrencyCode = oneTimePurchaseOfferDetails.priceCurrencyCode,
            offerToken = oneTimePurchaseOfferDetails.offerToken ?: "",
            offerId = oneTimePurchaseOfferDetails.offerId,
            purchaseOptionId = oneTimePurchaseOfferDetails.purchaseOptionId,
            fullPriceMicros = oneTimePurchaseOfferDetails.fullPriceMicros?.let { if (it > 0) it else null },
            offerTags = oneTimePurchaseOfferDetails.offerTags
        )
    }

    class Builder(productDetails: ProductDetails) {
        /**
         * This is the library object's own text. toString() later returns it.
         */
        private val originString = productDetails.toString()
        private val description: String = productDetails.description
        private val name: String = productDetails.name
        private val productId: String = productDetails.productId
        private val productType: String = productDetails.productType
        private val title: String = productDetails.title
        /**
         * A null offer list from the library becomes an empty list. This lets
         * googleOneTimePurchaseOfferDetails return null instead of failing.
         */
        private val oneTimePurchaseOfferDetailsList: List<GoogleOneTimePurchaseOfferDetails> =
            productDetails.oneTimePurchaseOfferDetailsList
                ?.map { GoogleOneTimePurchaseOfferDetails(it) }
                ?: listOf()

        fun build(): GoogleProductDetails {
            return GoogleProductDetails(
                originString,
                description,
                name,
                productId,
                productType,
                title,
                oneTimePurchaseOfferDetailsList
            )
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(productDetails: ProductDetails): Builder {
            return Builder(productDetails)
        }
    }

    /**
     * Returns only the first offer, or null when the product has none.
     */
    val googleOneTimePurchaseOfferDetails: GoogleOneTimePurchaseOfferDetails?
        get() = oneTimePurchaseOfferDetailsList.firstOrNull()

    /**
     * This replaces the generated data-class text with the captured library string. equals and
     * hashCode still compare every field, including this string.
     */
    override fun toString(): String {
        return originString
    }
}
