/*
 * Uploads the certificate for a Google Play purchase and reports the outcome. A purchase that
 * matches the current session's product shows a loading indicator. It is uploaded through the
 * processor, a purchase event is tracked on success, and a numeric result code goes to the
 * session's callback. Any other purchase takes the background path, which only logs. Both paths
 * share processUploadCertificate, which subscribes to the processor and forwards either the upload
 * result or a network error. notifyPaymentResult then dismisses the loading indicator, calls back,
 * resets the session, shows a toast and logs failures.
 */
package com.xd.sdk.payment.global.internal

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import com.xd.intl.common.tracker.XDGTrackerManager
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.ActivityUtils
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.ToastUtils
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.ioToMain
import com.xd.intl.common.widget.TDSToastManager
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.global.domain.processor.CertificateUploadResult
import com.xd.sdk.payment.global.domain.processor.PurchaseCertificateProcessor

/**
 * resetSession comes from the owner and, by default, runs after every result that
 * notifyPaymentResult reports.
 */
internal class PurchaseResultHandler(
    private val purchaseCertificateProcessor: PurchaseCertificateProcessor,
    private val resetSession: () -> Unit
) {

    fun handleActivePurchase(purchase: Purchase, session: PaymentSession) {
        // A purchase for another product is not reported to this session's callback. It is
        // uploaded in the background with an unexpected-purchase trace, so the session's own flow
        // is not touched.
        if (!isSessionProductMatched(purchase, session)) {
            XDLogger.w("handleActivePurchase: productId not match (session=${session.productId}, purchase=${purchase.products.firstOrNull()}), fallback to background")
            handleBackgroundPurchase(
                purchase,
                PaymentLogTrace.googleUnexpected(purchase.products.firstOrNull() ?: "")
            )
            return
        }

        val paymentLogTrace = session.logTrace
        // A null orderId is stored as an empty string.
        paymentLogTrace.bankTradeNo = purchase.orderId ?: ""

        // The loading indicator appears only when the session holds an activity.
        // notifyPaymentResult dismisses it.
        session.activity?.let { activity ->
            TDSToastManager.instance().showLoading(activity)
        }

        processUploadCertificate(
            purchase = purchase,
            session = session,
            logTrace = paymentLogTrace,
            onResult = { result ->
                when {
                    result == CertificateUploadResult.SUCCESS -> {
                        // When priceInfo is missing, the price is sent as "0.0" and the currency
                        // as "USD". The quantity is sent as text, for example "1".
                        XDGTrackerManager.getInstance().trackPurchaseEvent(
                            session.orderContext.gameOrderId,
                            session.orderContext.productId,
                            (session.priceInfo?.price ?: 0.0).toString(),
                            session.priceInfo?.currency ?: "USD",
                            purchase.quantity.toString()
                        )
                        // Codes 0, 2 and -3 are the ones resolveErrorMessage and
                        // notifyPaymentResult branch on. Here 0 means success, 2 means processing
                        // and -3 means the upload failed.
                        notifyPaymentResult(session, XDGPaymentResult(0, "上传凭证成功"))
                    }

                    result == CertificateUploadResult.PROCESSING -> {
                        notifyPaymentResult(session, XDGPaymentResult(2, "订单处理中"))
                    }

                    result == CertificateUploadResult.FAILED -> {
                        notifyPaymentResult(session, XDGPaymentResult(-3, "上传凭证失败"))
                    }
                }
            },
            onError = { networkError ->
                XDLogger.e("handleActivePurchase failed: ${networkError.detailMsg}")
                notifyPaymentResult(
                    session,
                    XDGPaymentResult(-3, "上传凭证失败:${networkError.detailMsg}")
                )
            }
        )
    }

    fun handleBackgroundPurchase(purchase: Purchase, trace: PaymentLogTrace) {
        // With no session, the trade number is taken from the purchase's account identifiers. It
        // falls back to an empty string when they are absent.
        trace.tradeNo = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
        trace.bankTradeNo = purchase.orderId ?: ""
        // Passing a null session means no callback, no toast and no payment-failed log entry. Each
        // of these depends on the session.
        processUploadCertificate(
            purchase = purchase,
            session = null,
            logTrace = trace,
            onResult = { result ->
                when {
                    result == CertificateUploadResult.SUCCESS -> {
                        XDLogger.i("upload purchase certificate success outside the payment process.")
                    }

                    result == CertificateUploadResult.PROCESSING -> {
                        XDLogger.i("upload purchase certificate is processing outside the payment process.")
                    }

                    result == CertificateUploadResult.FAILED -> {
                        XDLogger.w("delayed purchase fulfillment failed, for productId: ${purchase.products.firstOrNull()}")
                    }
                }
            },
            onError = { networkError ->
                XDLogger.e("handleBackgroundPurchase failed: ${networkError.detailMsg}")
            }
        )
    }

    private fun processUploadCertificate(
        purchase: Purchase,
        session: PaymentSession?,
        logTrace: PaymentLogTrace,
        onResult: (CertificateUploadResult) -> Unit,
        onError: (NetworkError) -> Unit
    ) {
        // The processor's stream is received through NetworkObserver, which splits into
        // onRequestSuccess and onRequestFailure.
        purchaseCertificateProcessor.process(purchase, session, logTrace).ioToMain()
            .subscribe(object : NetworkObserver<CertificateUploadResult>() {
                override fun onRequestSuccess(data: CertificateUploadResult) {
                    onResult(data)
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    onError(networkError)
                }
            })
    }

    private fun isSessionProductMatched(purchase: Purchase, session: PaymentSession): Boolean {
        val productId = session.productId
        // An empty session productId never matches. For example, session "" with purchase products
        // ["gem_100"] gives false.
        return productId.isNotEmpty() && purchase.products.any { it == productId }
    }

    fun notifyPaymentResult(
        session: PaymentSession?,
        result: XDGPaymentResult,
        shouldResetSession: Boolean = true
    ) {
        // Dismiss is called whether or not a loading indicator was shown.
        TDSToastManager.instance().dismiss()
        // The callback runs before resetSession, so it still sees the session as it was.
        session?.paymentCallback?.onPaymentCallbackReal(result, null)
        if (shouldResetSession) {
            resetSession()
        }
        // The toast is skipped when the activity is gone or no longer alive.
        session?.activity?.takeIf { ActivityUtils.isActivityAlive(it) }?.let { activity ->
            val message = if (result.code == 0) {
                Res.getStringValue(activity, "tds_pay_success")
            } else {
                resolveErrorMessage(activity, result)
            }
            ToastUtils.showShort(activity, message)
        }
        // Every non-zero code is logged as a failure, including 2 (processing). The code is logged
        // as text, such as "2".
        if (result.code != 0) {
            PaymentLogger.paymentFailed(
                session?.logTrace,
                result.code.toString(),
                result.debugMessage
            )
        }
    }

    private fun resolveErrorMessage(activity: Activity, result: XDGPaymentResult): String {
        // Codes not listed here show the raw debugMessage. For example, code 5 displays its debug
        // text.
        return when (result.code) {
            1 -> Res.getStringValue(activity, "tds_pay_cancel")
            -1 -> Res.getStringValue(activity, "tds_pay_fail")
            -2 -> Res.getStringValue(activity, "tds_pay_net_fail")
            -3 -> Res.getStringValue(activity, "tds_network_error_safe_retry")
            -4 -> Res.getStringValue(activity, "tds_payment_fatal_error")
            2 -> Res.getStringValue(activity, "tds_purchase_processing")
            else -> result.debugMessage
        }
    }

}
