/*
 * Converts Play Billing library objects into SDK entity types. Each ProductDetails is wrapped one
 * to one through the GoogleProductDetails builder. Purchases become pending purchases built from
 * their token and first product id.
 */
package com.xd.sdk.payment.global.data.mapper

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.entities.XDGPendingPurchase

object BillingMapper {
    @JvmStatic
    fun toGoogleProductDetails(productDetails: ProductDetails): GoogleProductDetails =
        GoogleProductDetails.newBuilder(productDetails).build()

    @JvmStatic
    fun toGoogleProductDetailsList(productDetailsList: List<ProductDetails>): List<GoogleProductDetails> =
        productDetailsList.map { toGoogleProductDetails(productDetails = it) }

    @JvmStatic
    fun toXDGPendingPurchaseList(purchaseList: List<Purchase>): List<XDGPendingPurchase> =
        purchaseList.filter { it.products.firstOrNull()?.isNotEmpty() == true }
            .map {
                // Only the first product is carried over; any further products on the same
                // purchase are left out.
                XDGPendingPurchase(it.purchaseToken, it.products.firstOrNull())
            }
}
