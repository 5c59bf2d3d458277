/*
 * Coordinates Google Play in-app purchases behind a singleton that allows one active payment
 * session at a time. An atomic in-progress flag guards that session, and a five-minute main-thread
 * timer releases the flag if nothing else does. init must run first, because it subscribes once to
 * purchase updates and to app-foreground events; the callback-taking entry points report code -1
 * when it has not. Starting a payment stores a PaymentSession and hands it to PaymentFlow. Later
 * purchase updates are matched against that session by product id, with background handling when
 * none matches, and PurchaseResultHandler gets a reset lambda to clear the session, flag and
 * timer.
 */
package com.xd.sdk.payment.global

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.lifecycle.ProcessLifecycleManager
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.ioToMain
import com.xd.intl.payment.api.PaymentParams
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.entities.XDGPendingPurchase
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.global.data.repository.BillingRepository
import com.xd.sdk.payment.global.data.repository.BillingRepositoryImpl
import com.xd.sdk.payment.global.data.repository.PaymentRepository
import com.xd.sdk.payment.global.data.repository.PaymentRepositoryImpl
import com.xd.sdk.payment.global.domain.flow.PaymentFlow
import com.xd.sdk.payment.global.domain.processor.HandlePendingPurchaseProcessor
import com.xd.sdk.payment.global.domain.processor.HandlePromotionPurchaseProcessor
import com.xd.sdk.payment.global.domain.processor.LostOrderSupplyProcessor
import com.xd.sdk.payment.global.domain.processor.PurchaseCertificateProcessor
import com.xd.sdk.payment.global.domain.processor.QueryProductDetailsProcessor
import com.xd.sdk.payment.global.domain.processor.QueryPromotionPurchasesProcessor
import com.xd.sdk.payment.global.internal.BillingOrderContext
import com.xd.sdk.payment.global.internal.PaymentSession
import com.xd.sdk.payment.global.internal.PurchaseResultHandler
import com.xd.sdk.payment.global.model.PurchaseUpdateResult
import io.reactivex.observers.DisposableObserver
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 支付管理器 (极简外观门面)
 *
 * 职责：
 * - 维持外观接口，委托给流程处理器执行
 * - 管理支付生命周期：初始化、防重标志、超时保护
 * - 监听购买更新和前台状态，分发给 PurchaseResultHandler
 */
object BillingPaymentManager {

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private const val PAYMENT_LOCK_TIMEOUT_MS = 5 * 60 * 1000L

    /**
     * Flipped once by init, so the two observers are subscribed only on the first call.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Set from a successful start until resetPaymentSession or the timeout runnable clears it; any
     * start attempted while it is set is rejected.
     */
    private val paymentInProgress = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * getAndSet reports the previous value, so the warning is logged only when the lock was still
     * held; if a reset already cleared it, the run does nothing.
     */
    private val paymentLockTimeoutRunnable = Runnable {
        if (paymentInProgress.getAndSet(false)) {
            XDLogger.w("Payment lock auto-released by timeout safety mechanism")
        }
    }

    /**
     * Volatile so a session written when a payment starts is visible to the purchase-update
     * handlers that read it.
     */
    @Volatile
    internal var paymentSession: PaymentSession? = null

    /**
     * Lazy repositories are shared by every processor and flow created here.
     */
    private val billingRepository: BillingRepository by lazy { BillingRepositoryImpl() }
    private val paymentRepository: PaymentRepository by lazy { PaymentRepositoryImpl() }
    /**
     * resetSession lets the handler clear this manager's session, in-progress flag and timeout
     * once a result is settled.
     */
    private val purchaseResultHandler: PurchaseResultHandler by lazy {
        PurchaseResultHandler(
            PurchaseCertificateProcessor(paymentRepository, billingRepository),
            resetSession = { resetPaymentSession() }
        )
    }
    /**
     * Unlike the query and lost-order processors, which are built per call, these two processors
     * are created once and reused.
     */
    private val handlePendingPurchaseProcessor: HandlePendingPurchaseProcessor by lazy {
        HandlePendingPurchaseProcessor(billingRepository, purchaseResultHandler)
    }

    private val handlePromotionPurchaseProcessor: HandlePromotionPurchaseProcessor by lazy {
        HandlePromotionPurchaseProcessor(billingRepository, purchaseResultHandler)
    }

    /**
     * Repeated calls return at once, so the observers are never subscribed twice.
     */
    fun init() {
        if (!initialized.compareAndSet(false, true)) return

        observePurchaseUpdates()
        observeAppForeground()
    }

    fun startPaymentProcess(
        activity: Activity,
        orderContext: BillingOrderContext,
        trace: PaymentLogTrace,
        callback: XDGPaymentCallback<Any>
    ) {
        // The init check runs before the lock, so an uninitialized call never takes the
        // in-progress flag.
        ensureInitialized(callback) {
            // Only one caller can move the flag from false to true; a second call before a reset
            // gets code -1, and the first session stays untouched.
            if (!paymentInProgress.compareAndSet(false, true)) {
                XDLogger.w("Payment already in progress, reject duplicate call. productId=${orderContext.productId}")
                callback.onPaymentCallbackReal(
                    XDGPaymentResult(-1, "Payment is already in progress, please do not call repeatedly."),
                    null
                )
                return@ensureInitialized
            }
            // Armed right after taking the lock, so a flow that never reports back still frees it
            // after 300000 ms.
            schedulePaymentLockTimeout()

            // The activity is held weakly so the session does not keep it alive.
            val session = PaymentSession(
                activityRef = WeakReference(activity),
                orderContext = orderContext,
                logTrace = trace,
                paymentCallback = callback
            )
            // Stored before the flow runs so purchase updates arriving during it can find the
            // session.
            paymentSession = session

            // A fresh PaymentFlow per purchase, always for the INAPP product type.
            PaymentFlow(
                billingRepository = billingRepository,
                paymentRepository = paymentRepository,
                purchaseResultHandler = purchaseResultHandler
            ).execute(session, BillingClient.ProductType.INAPP)
        }
    }

    fun queryWithProductIds(
        productIds: List<String>?,
        callback: XDGPaymentCallback<List<GoogleProductDetails>>
    ) {
        // Queries take neither the lock nor the session, so they can run while a payment is in
        // progress.
        ensureInitialized(callback) {
            QueryProductDetailsProcessor(billingRepository).process(productIds, BillingClient.ProductType.INAPP, callback)
        }
    }

    fun queryPromotionPurchases(
        productType: String = BillingClient.ProductType.INAPP,
        callback: XDGPaymentCallback<List<XDGPendingPurchase>>
    ) {
        ensureInitialized(callback) {
            QueryPromotionPurchasesProcessor(billingRepository).process(productType, callback)
        }
    }

    fun handlePromotionPurchases(
        activity: Activity,
        params: PaymentParams,
        trace: PaymentLogTrace,
        callback: XDGPaymentCallback<Any>
    ) {
        ensureInitialized(callback) {
            // Promotion purchases go through the reused processor and do not take the
            // paymentInProgress lock here.
            handlePromotionPurchaseProcessor.process(activity, BillingOrderContext.fromPaymentParams(params), trace, callback)
        }
    }

    /**
     * There is no callback here, so a missing init or a missing logged-in user only logs and
     * returns; foreground events also call this.
     */
    fun checkPendingPurchase() {
        if (!initialized.get()) {
            XDLogger.w("BillingPaymentManager not initialized, skip checkPendingPurchase")
            return
        }
        if (GlobalUserStore.getCurrentXDUser() == null) {
            XDLogger.w("No logged-in user, skip checkPendingPurchase")
            return
        }
        handlePendingPurchaseProcessor.process()
    }

    private fun observePurchaseUpdates() {
        // The returned observer is not kept; an onError or onComplete ends the subscription, and
        // no further purchase updates reach handlePurchaseUpdate.
        billingRepository.observerPurchaseUpdated().ioToMain().subscribe(object : DisposableObserver<PurchaseUpdateResult>() {
            override fun onNext(t: PurchaseUpdateResult) {
                handlePurchaseUpdate(t)
            }

            override fun onError(e: Throwable) {
                XDLogger.e("observePurchaseUpdates error: ${e.message}")
            }

            override fun onComplete() {
                XDLogger.i("observerPurchaseUpdate onComplete.")
            }
        })
    }

    private fun observeAppForeground() {
        // throttleFirst passes the first foreground event and drops others within 3 seconds, e.g.
        // events at 0 s and 2 s give one check, and 4 s gives another.
        ProcessLifecycleManager.observeForeground()
            .throttleFirst(3, TimeUnit.SECONDS)
            .subscribe(object : DisposableObserver<Unit>() {
                override fun onNext(t: Unit) {
                    checkPendingPurchase()
                }

                override fun onError(e: Throwable) {
                    XDLogger.e("observeAppForeground error: ${e.message}")
                }

                override fun onComplete() {}
            })
    }

    private fun handlePurchaseUpdate(result: PurchaseUpdateResult) {
        // Success reads the session once here; cancel and failure notify whatever session is
        // current, which may be null.
        when (result) {
            is PurchaseUpdateResult.Success -> handlePurchaseSuccess(result.purchase, paymentSession)
            is PurchaseUpdateResult.Canceled -> handlePurchaseCanceled()
            is PurchaseUpdateResult.Failed -> handlePurchaseFailed(result)
        }
    }

    private fun handlePurchaseSuccess(purchase: Purchase, session: PaymentSession?) {
        // A match needs a non-empty session product id listed in the purchase, e.g. session
        // "gem_100" with products ["gem_100"].
        val matchesCurrentSession = session != null &&
                session.productId.isNotEmpty() &&
                purchase.products.any { it == session.productId }

        // The repeated null check lets Kotlin smart-cast session inside the branch.
        if (matchesCurrentSession && session != null) {
            session.logTrace.bankTradeNo = purchase.orderId ?: ""
            PaymentLogger.receivePurchaseToken(session.logTrace)
            purchaseResultHandler.handleActivePurchase(purchase, session)
        } else {
            XDLogger.w("handlePurchaseSuccess: no matching session (session=${session?.productId}, purchase=${purchase.products.firstOrNull()}), fallback to background")
            val trace = PaymentLogTrace.googleUnexpected(purchase.products.firstOrNull() ?: "").apply {
                tradeNo = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
                bankTradeNo = purchase.orderId ?: ""
            }
            PaymentLogger.receivePurchaseToken(trace)
            purchaseResultHandler.handleBackgroundPurchase(purchase, trace)
        }
    }

    private fun handlePurchaseCanceled() {
        // Code 1 marks user cancellation.
        purchaseResultHandler.notifyPaymentResult(paymentSession, XDGPaymentResult(1, "用户取消"))
    }

    private fun handlePurchaseFailed(result: PurchaseUpdateResult.Failed) {
        when (result.respCode) {
            // An owned item is routed to lost-order supply with the current session instead of
            // being reported as a failure.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                XDLogger.i("PurchaseUpdate ITEM_ALREADY_OWNED, trying lost order supply")
                LostOrderSupplyProcessor(billingRepository, purchaseResultHandler).process(paymentSession)
            }
            else -> {
                val paymentResult = when {
                    // Only SERVICE_UNAVAILABLE maps to -2; every other code maps to -1, with the
                    // raw code and debug message.
                    result.respCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                        XDGPaymentResult(-2, "网络错误: ${result.debugMsg}")
                    }
                    else -> {
                        XDGPaymentResult(
                            -1,
                            "其它错误, origin response code: ${result.respCode}, debug message: ${result.debugMsg}"
                        )
                    }
                }
                purchaseResultHandler.notifyPaymentResult(paymentSession, paymentResult)
            }
        }
    }

    /**
     * All three are cleared together so the next startPaymentProcess can take the lock.
     */
    internal fun resetPaymentSession() {
        paymentSession = null
        paymentInProgress.set(false)
        cancelPaymentLockTimeout()
    }

    private fun schedulePaymentLockTimeout() {
        // Removing first keeps a single pending timeout and restarts the five minutes.
        mainHandler.removeCallbacks(paymentLockTimeoutRunnable)
        mainHandler.postDelayed(paymentLockTimeoutRunnable, PAYMENT_LOCK_TIMEOUT_MS)
    }

    private fun cancelPaymentLockTimeout() {
        mainHandler.removeCallbacks(paymentLockTimeoutRunnable)
    }

    /**
     * When init has not run, the callback gets -1 and onInitialized is skipped.
     */
    private fun ensureInitialized(callback: XDGPaymentCallback<*>, onInitialized: () -> Unit) {
        if (!initialized.get()) {
            XDLogger.e("BillingPaymentManager not initialized")
            callback.onPaymentCallbackReal(
                XDGPaymentResult(-1, "支付模块未初始化"),
                null
            )
            return
        }
        onInitialized()
    }
}
