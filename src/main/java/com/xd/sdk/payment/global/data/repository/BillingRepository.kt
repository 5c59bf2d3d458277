/*
 * Wraps Google Play Billing in RxJava types. The connection is a Flowable that can emit
 * BillingClient values over time, and purchase updates arrive on an Observable. Every other
 * billing step is a Single that either yields one result or fails, including queries, launching a
 * purchase, consuming and acknowledging.
 */
package com.xd.sdk.payment.global.data.repository

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsResult
import com.xd.sdk.payment.global.model.PurchaseUpdateResult
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * @description: 谷歌支付对接
 */
interface BillingRepository {

    fun connect(): Flowable<BillingClient>
    fun observerPurchaseUpdated(): Observable<PurchaseUpdateResult>
    fun getBillingConfigAsync(): Single<BillingConfig>
    /**
     * Takes an Activity because the billing library starts the purchase screen from one.
     */
    fun launchBillingFlow(
        activity: Activity,
        params: BillingFlowParams
    ): Single<BillingResult>

    fun queryProductDetailsAsync(
        productIds: List<String>,
        productType: String
    ): Single<QueryProductDetailsResult>

    fun queryPurchasesAsync(productType: String): Single<List<Purchase>>
    fun consumeAsync(purchaseToken: String): Single<String>
    fun acknowledgePurchase(purchaseToken: String): Single<String>
}
