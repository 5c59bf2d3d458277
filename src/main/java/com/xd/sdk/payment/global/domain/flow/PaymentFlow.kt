/*
 * Drives one purchase through a chain of asynchronous stages. A prepare call returns a
 * PrepareResult that routes to a third-party payment, a promotion exchange or launching the
 * billing flow, and the third-party path can re-enter a second prepare call before reaching those
 * same stages. Each stage's observer turns its outcome into an XDGPaymentResult for
 * purchaseResultHandler, or, when a promotion is confirmed, passes the purchase to
 * handleActivePurchase. The PaymentSession is the shared state: stages read its activity and
 * logTrace and write its priceInfo. A loading indicator is shown before each prepare call and
 * dismissed on both success and failure.
 */
package com.xd.sdk.payment.global.domain.flow

import android.app.Activity

import com.android.billingclient.api.ProductDetails
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.ioToMain
import com.xd.intl.common.widget.TDSToastManager
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.global.data.repository.BillingRepository
import com.xd.sdk.payment.global.data.repository.PaymentRepository
import com.xd.sdk.payment.global.domain.processor.BillingLaunchResult
import com.xd.sdk.payment.global.domain.processor.BillingPaymentProcessor
import com.xd.sdk.payment.global.domain.processor.PaymentPrepareProcessor
import com.xd.sdk.payment.global.domain.processor.PrepareResult
import com.xd.sdk.payment.global.domain.processor.PromotionExchangeProcessor
import com.xd.sdk.payment.global.domain.processor.PromotionResult
import com.xd.sdk.payment.global.domain.processor.ThirdPartyPaymentProcessor
import com.xd.sdk.payment.global.domain.processor.ThirdPartyResult
import com.xd.sdk.payment.global.internal.PaymentSession
import com.xd.sdk.payment.global.internal.PurchaseResultHandler
import com.xd.sdk.payment.global.model.BillingException

import io.reactivex.observers.DisposableSingleObserver

/**
 * Payment flow.
 *
 * Runs the prepare stage and, depending on its result, continues with a
 * third-party payment, a promotion exchange or the billing flow. Every
 * outcome is reported through [purchaseResultHandler].
 */
internal class PaymentFlow(
    private val billingRepository: BillingRepository,
    private val paymentRepository: PaymentRepository,
    val purchaseResultHandler: PurchaseResultHandler
) {

    /**
     * Built on first access and then reused for the initial prepare call and for
     * continueAfterThirdParty.
     */
    private val prepareProcessor by lazy {
        PaymentPrepareProcessor(
            billingRepository,
            paymentRepository
        )
    }
    private val billingPaymentProcessor by lazy {
        // The personalized-offer flag is read once, when the processor is first built, so later
        // config changes do not reach this PaymentFlow instance.
        BillingPaymentProcessor(
            billingRepository,
            XDConfigManager.getInstance().isOfferPersonalized()
        )
    }
    private val thirdPartyPaymentProcessor by lazy {
        ThirdPartyPaymentProcessor()
    }
    private val promotionExchangeProcessor by lazy {
        PromotionExchangeProcessor()
    }

    /**
     * Entry point: runs the prepare stage for [session] and [productType] and
     * continues with the stage selected by the [PrepareResult].
     */
    fun execute(session: PaymentSession, productType: String) {
        // If the session has no activity, no loading is shown, but the dismiss calls below still
        // run.
        showLoading(session.activity)

        prepareProcessor.process(session, productType).ioToMain()
            .subscribe(object : NetworkObserver<PrepareResult>() {

                override fun onRequestSuccess(data: PrepareResult) {
                    // The loading indicator is dismissed before branching, so the next stage's UI
                    // or result is not shown under the spinner.
                    TDSToastManager.instance().dismiss()
                    when (data) {
                        is PrepareResult.ThirdPartyPayment -> {
                            onThirdPartyPayment(session, data, productType)
                        }

                        is PrepareResult.PromotionFound -> {
                            onPromotionFound(session, data)
                        }

                        is PrepareResult.LaunchBillingFlow -> {
                            onLaunchBillingFlow(session, data)
                        }
                    }
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    TDSToastManager.instance().dismiss()
                    XDLogger.e("PaymentPrepareProcessor error: ${networkError.detailMsg}")
                    // The reported message prefers detailMsg and falls back to errorMsg when
                    // detailMsg is null, while the log line above uses detailMsg only.
                    purchaseResultHandler.notifyPaymentResult(
                        session,
                        XDGPaymentResult(-1, "启动购买失败:${networkError.detailMsg ?: networkError.errorMsg}")
                    )
                }
            })
    }

    // ===== Stage 1b: ThirdPartyPayment =====
    private fun onThirdPartyPayment(
        session: PaymentSession,
        result: PrepareResult.ThirdPartyPayment,
        productType: String
    ) {
        // The third-party processor needs a non-null Activity, so a destroyed or missing activity
        // ends the flow here with code -1.
        val activity = session.activity ?: run {
            purchaseResultHandler.notifyPaymentResult(
                session,
                XDGPaymentResult(-1, "Activity 已销毁")
            )
            return
        }

        // Unlike the other stages, this Single is subscribed without ioToMain, so its callbacks
        // run wherever the processor emits.
        thirdPartyPaymentProcessor.process(
            activity,
            result.url,
            result.productDetails
        ).subscribe(object : DisposableSingleObserver<ThirdPartyResult>() {

            override fun onSuccess(thirdPartyResult: ThirdPartyResult) {
                when (thirdPartyResult) {
                    is ThirdPartyResult.ContinueWithBilling -> {
                        // The productDetails carried by ContinueWithBilling go back into prepare
                        // together with the original productType, instead of going straight to
                        // billing.
                        onContinueWithBilling(session, thirdPartyResult.productDetails, productType)
                    }

                    is ThirdPartyResult.PaymentSuccess -> {
                        // Result codes used throughout this class: 0 for success, 1 for user
                        // cancel, -1 for general failure.
                        purchaseResultHandler.notifyPaymentResult(
                            session,
                            XDGPaymentResult(0, "支付成功")
                        )
                    }

                    is ThirdPartyResult.UserCanceled -> {
                        purchaseResultHandler.notifyPaymentResult(
                            session,
                            XDGPaymentResult(1, "用户取消")
                        )
                    }
                }
            }

            override fun onError(e: Throwable) {
                XDLogger.e("ThirdPartyPaymentProcessor error: ${e.message}")
                // A thrown error is reported as -1 with the exception message, which may be null
                // and then appears literally in the text.
                purchaseResultHandler.notifyPaymentResult(
                    session,
                    XDGPaymentResult(-1, "三方支付异常:${e.message}")
                )
            }
        })
    }

    /**
     * Shows loading again because the first indicator was already dismissed before the third-party
     * stage started.
     */
    private fun onContinueWithBilling(session: PaymentSession, productDetails: ProductDetails, productType: String) {
        // productDetails 已经查到
        showLoading(session.activity)
        // Only PromotionFound and LaunchBillingFlow continue from here; a second ThirdPartyPayment
        // result is reported as an error, so the flow cannot loop back into the third-party stage.
        prepareProcessor.continueAfterThirdParty(
            session, productDetails, productType
        ).ioToMain().subscribe(object : NetworkObserver<PrepareResult>() {

            override fun onRequestSuccess(data: PrepareResult) {
                TDSToastManager.instance().dismiss()
                when (data) {
                    is PrepareResult.PromotionFound -> {
                        onPromotionFound(session, data)
                    }
                    is PrepareResult.LaunchBillingFlow -> {
                        onLaunchBillingFlow(session, data)
                    }
                    is PrepareResult.ThirdPartyPayment -> {
                        // Not expected after a third-party payment
                        purchaseResultHandler.notifyPaymentResult(
                            session,
                            XDGPaymentResult(-1, "流程异常")
                        )
                    }
                }
            }

            override fun onRequestFailure(networkError: NetworkError) {
                TDSToastManager.instance().dismiss()
                XDLogger.e("continueAfterThirdParty error: ${networkError.detailMsg}")
                // Uses the same message format as the initial prepare failure, so callers cannot
                // tell from the code alone which prepare call failed.
                purchaseResultHandler.notifyPaymentResult(
                    session,
                    XDGPaymentResult(-1, "启动购买失败:${networkError.detailMsg ?: networkError.errorMsg}")
                )
            }
        })
    }

    // ===== Stage 2: PromotionFound =====

    private fun onPromotionFound(session: PaymentSession, result: PrepareResult.PromotionFound) {
        // The exchange processor receives only the session, and the PromotionFound data is applied
        // only after the user confirms.
        promotionExchangeProcessor.process(session).ioToMain()
            .subscribe(object : DisposableSingleObserver<PromotionResult>() {

                override fun onSuccess(promotionResult: PromotionResult) {
                    // priceInfo is written only on Confirmed, so a cancel or error leaves any
                    // previous session.priceInfo unchanged.
                    when (promotionResult) {
                        is PromotionResult.Confirmed -> {
                            // priceInfo 回填
                            session.priceInfo = result.priceInfo
                            // 日志上报
                            PaymentLogger.promotionExchangeStart(session.logTrace)
                            // The purchase found during prepare is handed to the handler, so this
                            // path reports no XDGPaymentResult of its own here.
                            purchaseResultHandler.handleActivePurchase(result.purchase, session)
                        }

                        is PromotionResult.UserCanceled -> {
                            purchaseResultHandler.notifyPaymentResult(
                                session,
                                XDGPaymentResult(1, "用户取消")
                            )
                        }

                        is PromotionResult.Error -> {
                            // Error is a normal emission that carries a message, reported as -1,
                            // while onError below covers a Single that fails outright.
                            purchaseResultHandler.notifyPaymentResult(
                                session,
                                XDGPaymentResult(-1, "促销兑换失败：${promotionResult.message}")
                            )
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    XDLogger.e("PromotionExchangeProcessor error: ${e.message}")
                    purchaseResultHandler.notifyPaymentResult(
                        session,
                        XDGPaymentResult(-1, "展示促销弹窗异常：${e.message}")
                    )
                }
            })
    }

    // ===== Stage 3: LaunchBillingFlow =====

    private fun onLaunchBillingFlow(session: PaymentSession, result: PrepareResult.LaunchBillingFlow) {
        // priceInfo is stored before launch and stays set even if the launch fails.
        session.priceInfo = result.priceInfo
        // The session is passed so the billing processor can use its activity and context when
        // starting the purchase.
        billingPaymentProcessor.process(session, result.productDetails).ioToMain()
            .subscribe(object : DisposableSingleObserver<BillingLaunchResult>() {

                // This parameter shadows the outer result, so inside onSuccess the name refers to
                // the BillingLaunchResult.
                override fun onSuccess(result: BillingLaunchResult) {
                    when (result) {
                        is BillingLaunchResult.AwaitingPurchaseUpdate -> {
                            // A successful launch only logs here, and this class reports nothing
                            // further for that path.
                            PaymentLogger.callPaymentPage(session.logTrace)
                        }
                        is BillingLaunchResult.LaunchFailed -> {
                            // Launch failures are mapped by toPaymentResult, so different billing
                            // errors reach the caller with distinct codes.
                            purchaseResultHandler.notifyPaymentResult(
                                session,
                                result.billingException.toPaymentResult()
                            )
                        }
                    }
                }

                // Covers throwables the processor did not wrap as LaunchFailed, and always reports
                // them as -1.
                override fun onError(e: Throwable) {
                    XDLogger.e("BillingPaymentProcessor unexpected error: ${e.message}")
                    purchaseResultHandler.notifyPaymentResult(
                        session,
                        XDGPaymentResult(-1, "启动购买失败:${e.message}")
                    )
                }
            })
    }

    /**
     * A null activity is skipped silently, with no loading and no error.
     */
    private fun showLoading(activity: Activity?) {
        activity?.let {
            TDSToastManager.instance().showLoading(it)
        }
    }
    /**
     * 根据BillingException的具体类型返回对应的XDGPaymentResult
     */
    private fun BillingException.toPaymentResult(): XDGPaymentResult {
        // Checks run in order; for example, ItemAlreadyOwned gives code 2, while
        // ServiceUnavailable or NetworkError give -2 with debugMessage appended.
        return when {
            this is BillingException.UserCanceled -> XDGPaymentResult(1, "用户取消")
            this is BillingException.ItemAlreadyOwned -> XDGPaymentResult(2, "票据已经使用")
            this is BillingException.ServiceUnavailable ||
                    this is BillingException.NetworkError -> {
                XDGPaymentResult(-2, "网络错误: ${debugMessage}")
            }
            else -> XDGPaymentResult(-1, "其它错误, origin response code: ${responseCode}, debug message: ${debugMessage}")
        }
    }
}
