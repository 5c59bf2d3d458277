/*
 * Wraps one lazily built Google Play BillingClient in a shared Flowable that emits the client once
 * it is connected. On each subscription the client is emitted at once if it is already ready.
 * Otherwise startConnection reports success as onNext, a setup failure as onError and a disconnect
 * as onComplete. The default transformer repeats the stream after completion, so a disconnect
 * leads to a new connection attempt. It also replays the client to subscribers that join later.
 */
package com.xd.sdk.payment.global.internal

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener
import com.xd.intl.common.utils.XDLogger
import com.xd.sdk.payment.global.model.BillingException
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import org.reactivestreams.Publisher

/**
 * BillingClient创建工厂
 * 负责创建和管理GoogleBillingClient实例
 */
class BillingClientFactory(
    private val context: Context,
    private val purchasesUpdatedListener: PurchasesUpdatedListener,
    private val transformer: FlowableTransformer<BillingClient, BillingClient> = RepeatConnectionTransformer()
) {

    /**
     * Built on first use and reused by every later subscription, so each reconnect works on the
     * same client and listener.
     */
    private var billingClient: BillingClient? = null

    /**
     * 创建BillingClient的Flowable
     */
    fun createBillingFlowable(): Flowable<BillingClient> {
        return Flowable.create<BillingClient>({
            val client = getOrCreateClient()
            // A ready client is emitted without completing, so the stream stays open and repeat()
            // does not resubscribe here.
            if (client.isReady) { // 已经连接成功 直接发射事件
                XDLogger.i("BillingClientFactory: client is ready")
                it.onNext(client)
                return@create
            }
            // 开启连接
            XDLogger.i("BillingClient start connection")
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    // 断开后清理（本次不作处理），传递onComplete事件
                    // RepeatConnectionTransformer中repeat()重新订阅，完成重新连接拿到client，也即重连机制
                    XDLogger.i("BillingClient onBillingServiceDisconnected() called.")
                    if (!it.isCancelled) {
                        it.onComplete()
                    }
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // If every subscriber cancelled while setup was running, a connected client is
                    // closed instead of being left open with no user.
                    if (it.isCancelled) {
                        if (client.isReady) {
                            XDLogger.i("BillingClientFactory: no observers, end connection")
                            client.endConnection()
                        }
                        return
                    }
                    // 回调，根据状态以及结果处理
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        XDLogger.i("BillingClient onBillingSetupFinished connect success")
                        it.onNext(client)
                    } else {
                        XDLogger.e("BillingClient onBillingSetupFinished connect failed, " + "responseCode: ${billingResult.responseCode}, " + "debugMessage: ${billingResult.debugMessage}")
                        // An error ends the stream, because repeat() resubscribes only after
                        // completion and not after an error.
                        val exception = BillingException.from(billingResult)
                        it.onError(exception)
                    }
                }
            })
        }, BackpressureStrategy.LATEST).compose(transformer)
    }

    /**
     * 获取或创建BillingClient实例
     */
    private fun getOrCreateClient(): BillingClient {
        if (billingClient == null) {
            // This enables pending purchases for one-time products and the library's automatic
            // service reconnection. Purchase updates go to the listener given to the factory.
            billingClient = BillingClient.newBuilder(context).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).enableAutoServiceReconnection().setListener(purchasesUpdatedListener).build()
        }
        return billingClient!!
    }

    /**
     * 连接成功，发射通知
     * 断开连接时上游完成，repeat()重新订阅（开始重新连接机制）
     * replay().refCount()让后续订阅获取到连接后的client
     */
    private class RepeatConnectionTransformer<T> : FlowableTransformer<T, T> {
        override fun apply(upstream: Flowable<T>): Publisher<T> {
            // share() runs one connection attempt for all current subscribers. replay() keeps the
            // emitted clients for subscribers that join later. refCount() drops the upstream when
            // the last subscriber cancels.
            return upstream.share()
                .repeat()
                .replay()
                .refCount()
        }
    }
}
