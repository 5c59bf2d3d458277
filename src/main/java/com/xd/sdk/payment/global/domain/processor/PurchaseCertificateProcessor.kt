/*
 * Uploads a Google Play purchase certificate at most once at a time per purchase token, then
 * either hands the purchase on for processed-notification or starts a detached retry loop. process
 * reserves the token in processingTokens, builds UploadCertificateParams from the Purchase and
 * optional PaymentSession, and maps the first upload into a CertificateUploadResult. A failed or
 * erroring first attempt passes the same params to triggerBackgroundRetry. Tokens leave the set
 * only in notifyPurchaseProcessedInBackground, which runs only after an upload reports success, so
 * until then repeat calls for that token get PROCESSING.
 */
package com.xd.sdk.payment.global.domain.processor

import com.android.billingclient.api.Purchase
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.payment.entities.UploadCertificateParams
import com.xd.sdk.payment.global.data.repository.BillingRepository
import com.xd.sdk.payment.global.data.repository.PaymentRepository
import com.xd.sdk.payment.global.internal.PaymentSession
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * 负责构建上传参数、调用首次上传、后台重试和后续处理链路。
 */
internal class PurchaseCertificateProcessor(
    private val paymentRepository: PaymentRepository,
    private val billingRepository: BillingRepository,
    private val notifyPurchaseProcessedProcessor: NotifyPurchaseProcessedProcessor =
        NotifyPurchaseProcessedProcessor(billingRepository)
) {

    companion object {
        /**
         * Used twice in the retry chain: as the wait before the first retry subscription and as
         * the wait after each later error.
         */
        private const val RETRY_DELAY_SECONDS = 5L
    }

    // 只保护 purchaseToken 级别的上传流程。
    private val processingTokens = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    fun process(
        purchase: Purchase,
        session: PaymentSession?,
        trace: PaymentLogTrace
    ): Single<CertificateUploadResult> {
        // add returns false when the token is already present, and the ConcurrentHashMap backing
        // makes that check-and-insert atomic, so parallel or repeated calls for one purchase never
        // start a second upload.
        if (!processingTokens.add(purchase.purchaseToken)) {
            XDLogger.i("skip uploadPayCertificate, purchase for productId: ${purchase.products.firstOrNull()} is processing...")
            return Single.just(CertificateUploadResult.PROCESSING)
        }
        val params = buildUploadCertificateParams(purchase, session)
        return paymentRepository.uploadPayCertificate(params, trace)
            .map { result ->
                if (result.isSuccess) {
                    // Called before returning SUCCESS; it also frees the token for later calls.
                    notifyPurchaseProcessedInBackground(purchase, session, trace)
                    CertificateUploadResult.SUCCESS
                } else {
                    // The caller gets FAILED at once while the retry runs on its own subscription,
                    // so the caller never waits for it.
                    triggerBackgroundRetry(params, purchase, session, trace)
                    CertificateUploadResult.FAILED
                }
            }
            .onErrorResumeNext { error ->
                XDLogger.e("uploadPayCertificate first attempt error: ${error.message}")
                // An exception also starts the retry, yet the caller still receives the original
                // error rather than a result.
                triggerBackgroundRetry(params, purchase, session, trace)
                Single.error(error)
            }
    }

    private fun buildUploadCertificateParams(
        purchase: Purchase,
        session: PaymentSession?
    ): UploadCertificateParams {
        val orderContext = session?.orderContext
        // Product id order: first Purchase product, else the session's productId, else an empty
        // string.
        val productId = purchase.products.firstOrNull() ?: session?.productId.orEmpty()

        // obfuscatedProfileId 为空时回退到订单号
        val obfuscatedProfileId = purchase.accountIdentifiers?.obfuscatedProfileId
            ?.takeUnless { it.isEmpty() } ?: orderContext?.orderId.orEmpty()

        // Arguments are positional, so this order must match the UploadCertificateParams
        // constructor.
        return UploadCertificateParams(
            orderContext?.gameOrderId.orEmpty(),
            productId,
            purchase.purchaseToken,
            obfuscatedProfileId,
            purchase.orderId.orEmpty(),
            orderContext?.orderType ?: 0,
            orderContext?.serverId.orEmpty(),
            orderContext?.roleId.orEmpty(),
            orderContext?.ext.orEmpty()
        )
    }

    private fun triggerBackgroundRetry(
        params: UploadCertificateParams,
        purchase: Purchase,
        session: PaymentSession?,
        trace: PaymentLogTrace
    ) {
        // Each resubscription repeats this same upload call with unchanged params.
        paymentRepository.uploadPayCertificate(params, trace)
            .doOnSubscribe {
                XDLogger.i("retry uploadPayCertificate for productId: ${params.productId}")
            }
            .delaySubscription(RETRY_DELAY_SECONDS, TimeUnit.SECONDS)
            .flatMap { result ->
                if (result.isSuccess) {
                    Single.just(result)
                } else {
                    // Turning a non-success result into an error lets retryWhen treat it like a
                    // failed request.
                    Single.error(IllegalStateException("uploadPayCertificate result is not success."))
                }
            }
            .retryWhen { flowable ->
                flowable.flatMap { error ->
                    XDLogger.i("retry uploadPayCertificate due to error: ${error.message}")
                    // Every error waits five seconds and then resubscribes; this chain sets no
                    // attempt limit, so it stops only once an upload succeeds.
                    Flowable.timer(RETRY_DELAY_SECONDS, TimeUnit.SECONDS)
                }
            }
            .map { result ->
                val isSuccess = result.isSuccess
                XDLogger.i("uploadPayCertificate background retry result $isSuccess")
                if (isSuccess) {
                    notifyPurchaseProcessedInBackground(purchase, session, trace)
                }
                // Only successful results get past the flatMap above, so the value here is always
                // SUCCESS.
                CertificateUploadResult.SUCCESS
            }
            .subscribeOn(Schedulers.io())
            .subscribe(object : DisposableSingleObserver<CertificateUploadResult>() {
                override fun onSuccess(t: CertificateUploadResult) {
                    XDLogger.i("uploadPayCertificate background retry complete")
                }

                override fun onError(e: Throwable) {
                    XDLogger.e("uploadPayCertificate background retry failed: ${e.message}")
                }
            })
    }

    private fun notifyPurchaseProcessedInBackground(
        purchase: Purchase,
        session: PaymentSession?,
        trace: PaymentLogTrace
    ) {
        // Removing the token first lets a later call for the same purchase upload again.
        processingTokens.remove(purchase.purchaseToken)
        notifyPurchaseProcessedProcessor.process(purchase, session, trace)
    }
}
