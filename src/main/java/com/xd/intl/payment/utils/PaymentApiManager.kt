/*
 * Wraps the payment service calls in Rx streams and reports the order-creation, token-upload and
 * third-party-check steps to PaymentLogger under the caller's trace. Every method goes through one
 * lazily built service proxy. The four methods that take a trace log a start event, then log
 * success or failure from the outcome, and rethrow any error unchanged so the caller still sees
 * it. The two order-creation methods also copy the returned trade number into the trace, so later
 * events for that trace carry it. The trace may be null; each logger call gets it as passed.
 */
package com.xd.intl.payment.utils

import com.xd.intl.common.base.XDGError
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.net.Api
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.payment.api.PaymentApi
import com.xd.intl.payment.data.dto.request.CheckGoogleThirdPartyParams
import com.xd.intl.payment.data.dto.response.GoogleThirdPartyConfig
import com.xd.intl.payment.data.dto.response.RepayOrdersResponse
import com.xd.intl.payment.entities.CheckPayParams
import com.xd.intl.payment.entities.CheckPayResult
import com.xd.intl.payment.entities.OrderStatusData
import com.xd.intl.payment.entities.ProductSkuInfo
import com.xd.intl.payment.entities.ScanQRCodeCheckPayParams
import com.xd.intl.payment.entities.SubmitOrderResult
import com.xd.intl.payment.entities.UploadCertificateParams

import io.reactivex.Observable
import io.reactivex.Single

import retrofit2.Response

object PaymentApiManager {

    /**
     * Built on first use, so the service lookup only happens when a payment call is first made.
     */
    private val paymentApi: PaymentApi by lazy {
        Api.getInstance().getXDBizService(PaymentApi::class.java)
    }

    @JvmStatic
    fun createOrder(
        params: ScanQRCodeCheckPayParams,
        trace: PaymentLogTrace?
    ): Observable<Response<CheckPayResult>> {
        // Logged as soon as the method is called, not when the returned stream is subscribed.
        PaymentLogger.createOrder(trace)
        return paymentApi.createScanQRCodeOrder(params)
            .toObservable()
            .onErrorResumeNext { t: Throwable ->
                XDLogger.e("createInternalOrder error: $t")
                // Server errors report their own code and debug message; any other throwable is
                // reported with code -1 and its message.
                if (t is XDGError) {
                    PaymentLogger.orderCreateFailed(
                        trace,
                        t.code.toString(),
                        t.detailDebugMsg
                    )
                } else {
                    PaymentLogger.orderCreateFailed(
                        trace,
                        "-1",
                        t.message
                    )
                }
                // Rethrown after logging so the subscriber still receives the original error.
                Observable.error(t)
            }.flatMap {
                // A non-2xx response or a missing body does not fail the stream here; it is only
                // logged as a failure and still passed downstream, so callers must check the
                // Response themselves.
                if (it != null && it.isSuccessful && it.body() != null) {
                    // A body without a trade number leaves an empty string in the trace.
                    trace?.tradeNo = it.body()?.tradeNo ?: ""
                    PaymentLogger.orderCreateSuccess(trace)
                } else {
                    PaymentLogger.orderCreateFailed(
                        trace,
                        "-1",
                        "error create internal order, checkPayResult is null"
                    )
                }
                Observable.just(it)
            }
    }

    @JvmStatic
    fun queryOrderStatus(tradeNo: String): Observable<OrderStatusData> {
        // With no config loaded, the app id is sent as an empty string.
        return paymentApi.queryScanQRCodeOrderStatus(
            XDConfigManager.getInstance()?.xdConfig?.appId ?: "",
            tradeNo
        ).toObservable()
    }

    @JvmStatic
    fun queryGameProductSkuInfo(
        productIds: List<String>?,
        region: String?
    ): Observable<List<ProductSkuInfo>> {
        return paymentApi.queryGameProductSkuInfo(
            productIds.toQueryString(),
            region
        ).toObservable()
    }

    @JvmStatic
    fun queryRepayOrders(): Single<RepayOrdersResponse> {
        val xdUserId = GlobalUserStore.getCurrentXDUser()?.id
        // Fails at once without any request when no user is logged in or the user id is empty.
        if (xdUserId.isNullOrEmpty()) {
            return Single.error(XDGError(-1, "please login first"))
        }
        return paymentApi.fetchRepayOrders(xdUserId)
    }

    @JvmStatic
    fun queryGameProductSkuInfoV2(
        productIds: List<String>?
    ): Single<List<ProductSkuInfo>> {
        return paymentApi.queryGameProductSkuInfoV2(
            productIds.toQueryString()
        )
    }

    /**
     * Null and empty lists both give an empty string; otherwise ids are joined by commas with no
     * spaces, so listOf("a", "b") gives "a,b".
     */
    private fun List<String>?.toQueryString(): String {
        if (isNullOrEmpty()) {
            return ""
        }
        return joinToString(",")
    }

    @JvmStatic
    fun createInternalOrder(
        params: CheckPayParams,
        trace: PaymentLogTrace?
    ): Single<CheckPayResult> {
        PaymentLogger.createOrder(trace)
        return paymentApi.createInternalOrder(params)
            .doOnSuccess { result ->
                if (result != null && !result.tradeNo.isNullOrEmpty()) {
                    trace?.tradeNo = result.tradeNo
                    PaymentLogger.orderCreateSuccess(trace)
                } else {
                    PaymentLogger.orderCreateFailed(
                        trace,
                        "-1",
                        "create internal order, checkPayResult is null or tradeNo is empty"
                    )
                }
            }
            .onErrorResumeNext { t: Throwable ->
                XDLogger.e("createInternalOrder error: ${t}")
                if (t is XDGError) {
                    PaymentLogger.orderCreateFailed(
                        trace,
                        t.code.toString(),
                        t.detailDebugMsg
                    )
                } else {
                    PaymentLogger.orderCreateFailed(
                        trace,
                        "-1",
                        t.message
                    )
                }
                // Rethrown after logging so the subscriber still receives the original error.
                Single.error(t)
            }
    }

    @JvmStatic
    fun uploadPayCertificate(
        params: UploadCertificateParams,
        trace: PaymentLogTrace?
    ): Single<SubmitOrderResult> {
        PaymentLogger.uploadPurchaseToken(
            trace,
            params.productId,
            params.tradeNo,
            params.bankTradeNo
        )
        return paymentApi.uploadPayCertificate(params)
            .doOnSuccess { submitOrderResult ->
                if (submitOrderResult.isSuccess) {
                    PaymentLogger.uploadPurchaseTokenSuccess(
                        trace,
                        params.productId,
                        params.tradeNo,
                        params.bankTradeNo
                    )
                } else {
                    PaymentLogger.uploadPurchaseTokenFailed(
                        trace,
                        params.productId,
                        params.tradeNo,
                        params.bankTradeNo,
                        "-1",
                        "submitOrderResult isSuccess false"
                    )
                }
            }
            .onErrorResumeNext { t: Throwable ->
                XDLogger.e("uploadPayCertificate error: ${t}")
                // Code and message are picked per error type so that a single failure event
                // carries the upload details.
                val code: String
                val msg: String?
                if (t is XDGError) {
                    code = t.code.toString()
                    msg = t.detailDebugMsg
                } else {
                    code = "-1"
                    // Falls back to "unknown error" when the throwable has no message.
                    msg = t.message ?: "unknown error"
                }
                PaymentLogger.uploadPurchaseTokenFailed(
                    trace,
                    params.productId,
                    params.tradeNo,
                    params.bankTradeNo,
                    code,
                    msg
                )
                Single.error(t)
            }
    }

    @JvmStatic
    fun checkGoogleThirdPartyStatus(
        params: CheckGoogleThirdPartyParams,
        trace: PaymentLogTrace?
    ): Single<GoogleThirdPartyConfig> {
        PaymentLogger.checkThird(trace)
        return paymentApi.checkGoogleThirdPartyStatus(params)
            .flatMap {
                // An empty url is logged as a failed check yet the config is still emitted; a
                // non-empty url is logged as the web page being opened.
                if (it.url.isNullOrEmpty()) {
                    PaymentLogger.checkThirdFailed(trace, "url is null or empty.")
                } else {
                    PaymentLogger.openWeb(trace)
                }
                Single.just(it)
            }
            .onErrorResumeNext { throwable: Throwable ->
                PaymentLogger.checkThirdFailed(trace, throwable.message)
                Single.error(throwable)
            }
    }

}
