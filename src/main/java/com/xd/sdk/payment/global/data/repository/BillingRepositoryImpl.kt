/*
 * Wraps the Play Billing client in RxJava types. Every request first takes a client from one
 * shared connection flowable, wraps a single asynchronous client call in Single.create and keeps
 * only the first result. Empty arguments are rejected before any connection is touched. Purchase
 * outcomes do not come back through these Singles: the client's purchase listener, which this
 * class implements, pushes them into a subject that callers observe separately. The subject is
 * shared by every caller and every purchase.
 */
package com.xd.sdk.payment.global.data.repository

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.XDLogger
import com.xd.sdk.payment.global.internal.BillingClientFactory
import com.xd.sdk.payment.global.model.BillingException
import com.xd.sdk.payment.global.model.PurchaseUpdateResult

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

/**
 * The class passes itself to BillingClientFactory as its listener argument, and it passes the
 * application context rather than the given context.
 */
class BillingRepositoryImpl(context: Context = LifeUtil.getApp()) : BillingRepository, PurchasesUpdatedListener {

    /**
     * A PublishSubject replays nothing. An update that arrives while no one is subscribed is lost,
     * so callers must subscribe before launching a purchase.
     */
    private val purchaseUpdateSubject: PublishSubject<PurchaseUpdateResult> = PublishSubject.create()
    /**
     * Built once per instance and returned to every caller. Each operation subscribes to this same
     * flowable.
     */
    private val connectionFlowable: Flowable<BillingClient>

    init {
        // andThen subscribes to the factory flowable only after the completion signal has been
        // delivered on the main thread. That subscription therefore starts on the main thread,
        // whatever thread the caller used.
        connectionFlowable = Completable.complete()
            .observeOn(AndroidSchedulers.mainThread()) // the billing connection is set up on the main thread
            .andThen(BillingClientFactory(context.applicationContext, this).createBillingFlowable())
    }

    override fun observerPurchaseUpdated(): Observable<PurchaseUpdateResult> {
        // hide() exposes a plain Observable, so callers cannot cast it back and push their own
        // results.
        return purchaseUpdateSubject.hide()
    }

    override fun connect(): Flowable<BillingClient> {
        return connectionFlowable
    }

    override fun queryProductDetailsAsync(
        productIds: List<String>,
        productType: String
    ): Single<QueryProductDetailsResult> {
        // The error is returned at once with code 9999, without subscribing to the connection.
        if (productIds.isEmpty()) return Single.error(
            XDGError(
                9999,
                "queryProductDetailsAsync: productIds is empty"
            )
        )
        // firstOrError keeps the first query result and cancels the connection stream after it. If
        // the connection stream completes without emitting a client, the caller gets a
        // NoSuchElementException.
        return connect().flatMapSingle { billingClient ->
            Single.create<QueryProductDetailsResult> { emitter ->
                val products = productIds.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(productType).build() }
                // All ids go into one request with the same product type. For example, ["a","b"]
                // with "inapp" builds two Product entries.
                val request = QueryProductDetailsParams.newBuilder().setProductList(products).build()
                billingClient.queryProductDetailsAsync(request) { result, queryResult ->
                    if (emitter.isDisposed) {
                        XDLogger.w("queryProductDetailsAsync task has disposed")
                    } else {
                        if (result.isSuccessResult()) {
                            // A partial answer still counts as success. If three ids are asked for
                            // and two are fetched, the result carries one unfetched product, and
                            // the caller must inspect the lists.
                            XDLogger.i("queryProductDetailsAsync success: fetchedSize=${queryResult.productDetailsList.size}, unfetchedSize=${queryResult.unfetchedProductList.size}")
                            emitter.onSuccess(queryResult)
                        } else {
                            XDLogger.e("queryProductDetailsAsync failed: code=${result.responseCode}, debugMsg=${result.debugMessage}")
                            emitter.onError(BillingException.from(result))
                        }
                    }
                }
            }
        }.firstOrError()
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Single<BillingResult> {
        // launchBillingFlow returns at once with the launch result only. A non-OK launch code is
        // emitted as a value, not as an error. The purchase's real outcome arrives later through
        // onPurchasesUpdated.
        return connect().flatMap {
            val billingResult = it.launchBillingFlow(activity, params)
            XDLogger.i("billingResult: respCode = ${billingResult.responseCode}, debugMsg = ${billingResult.debugMessage}")
            Flowable.just<BillingResult>(billingResult)
        }.firstOrError()
    }

    override fun queryPurchasesAsync(productType: String): Single<List<Purchase>> {
        // A blank product type fails fast with code 9999, before any connection is made.
        if (productType.isEmpty()) return Single.error(XDGError(9999, "queryPurchasesAsync: productType is empty"))
        return connect().flatMapSingle { billingClient ->
            Single.create<List<Purchase>> { emitter ->
                val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
                // The purchases list is passed through as the client returns it. An empty list on
                // success means no purchases of that type are held.
                billingClient.queryPurchasesAsync(params) { result, purchases ->
                    if (emitter.isDisposed) {
                        XDLogger.w("queryPurchasesAsync task has disposed")
                    } else {
                        if (result.isSuccessResult()) {
                            XDLogger.i("queryPurchasesAsync success: size=${purchases.size}")
                            emitter.onSuccess(purchases)
                        } else {
                            XDLogger.e("queryPurchasesAsync failed: code=${result.responseCode}, debugMsg=${result.debugMessage}")
                            emitter.onError(BillingException.from(result))
                        }
                    }
                }
            }
        }.firstOrError()
    }

    override fun acknowledgePurchase(purchaseToken: String): Single<String> {
        // A token must be present. Acknowledging an empty token fails before any connection is
        // made.
        if (purchaseToken.isEmpty()) return Single.error(XDGError(9999, "acknowledgePurchase: purchaseToken is empty"))
        return connect().flatMapSingle { billingClient ->
            Single.create<String> { emitter ->
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
                billingClient.acknowledgePurchase(params) { result ->
                    if (emitter.isDisposed) {
                        XDLogger.w("acknowledgePurchase task has disposed")
                    } else {
                        if (result.isSuccessResult()) {
                            XDLogger.i("acknowledgePurchase success")
                            // The acknowledge callback carries no token, so the caller's own token
                            // is emitted to let chained steps know which purchase was handled.
                            emitter.onSuccess(purchaseToken)
                        } else {
                            XDLogger.e("acknowledgePurchase failed: code=${result.responseCode}, debugMsg=${result.debugMessage}")
                            emitter.onError(BillingException.from(result))
                        }
                    }
                }
            }
        }.firstOrError()
    }

    override fun consumeAsync(purchaseToken: String): Single<String> {
        if (purchaseToken.isEmpty()) return Single.error(XDGError(9999, "consumeAsync: purchaseToken is empty"))
        return connect().flatMapSingle { billingClient ->
            Single.create<String> { emitter ->
                val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
                // Unlike acknowledge, consume emits the token returned by the callback, not the
                // caller's argument.
                billingClient.consumeAsync(params) { result, outToken ->
                    if (emitter.isDisposed) {
                        XDLogger.w("consumeAsync task has disposed")
                    } else {
                        if (result.isSuccessResult()) {
                            XDLogger.i("consumeAsync success")
                            // The token is written to the log only in debuggable environments.
                            if (EnvHelper.isLogDebuggable()) {
                                XDLogger.d("consumeAsync token: $outToken")
                            }
                            emitter.onSuccess(outToken)
                        } else {
                            XDLogger.e("consumeAsync failed: code=${result.responseCode}, debugMsg=${result.debugMessage}")
                            emitter.onError(BillingException.from(result))
                        }
                    }
                }
            }
        }.firstOrError()
    }

    override fun getBillingConfigAsync(): Single<BillingConfig> {
        return connect().flatMapSingle { billingClient ->
            Single.create<BillingConfig> { emitter ->
                val params = GetBillingConfigParams.newBuilder().build()
                // The config may be null even when the response code is OK, so both conditions are
                // checked before success is emitted.
                billingClient.getBillingConfigAsync(params) { result, config ->
                    if (emitter.isDisposed) {
                        XDLogger.w("getBillingConfigAsync task has disposed")
                    } else {
                        if (result.isSuccessResult()) {
                            XDLogger.i("getBillingConfigAsync success")
                            if (EnvHelper.isLogDebuggable()) {
                                XDLogger.d("getBillingConfigAsync countryCode: ${config?.countryCode}")
                            }
                            if (config != null) {
                                emitter.onSuccess(config)
                                // This return leaves the callback lambda, so the error path below
                                // is not reached after success has been emitted.
                                return@getBillingConfigAsync
                            }
                        }
                        // a successful result without a config is also reported as a failure
                        XDLogger.e("getBillingConfigAsync failed: code=${result.responseCode}, debugMsg=${result.debugMessage}")
                        emitter.onError(BillingException.from(result))
                    }
                }
            }
        }.firstOrError()
    }

    /**
     * This callback is the only producer for purchaseUpdateSubject, and it emits on whatever
     * thread the client calls it from.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        XDLogger.i("----- onPurchaseUpdated call ------")
        val code = billingResult.responseCode

        if (code == BillingClient.BillingResponseCode.OK) {
            XDLogger.i("------ purchase success ------")
            // OK with two purchases emits two Success events. OK with a null list emits nothing at
            // all.
            purchases?.forEach {
                XDLogger.i("purchase success: [$it]")
                purchaseUpdateSubject.onNext(PurchaseUpdateResult.Success(code, it))
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            XDLogger.i("------ purchase user canceled ------")
            // Cancellation carries only the code and no purchase.
            purchaseUpdateSubject.onNext(PurchaseUpdateResult.Canceled(code))
        } else {
            XDLogger.i("------ handle other error codes: ${billingResult.debugMessage}, code:${billingResult.responseCode} ------")
            // handle other error codes.
            purchaseUpdateSubject.onNext(PurchaseUpdateResult.Failed(code, billingResult.debugMessage))
        }
    }

    /**
     * Only OK counts as success. Every other code, including ones other than hard failures, goes
     * down the error path of each request.
     */
    private fun BillingResult.isSuccessResult(): Boolean = this.responseCode == BillingClient.BillingResponseCode.OK

}
