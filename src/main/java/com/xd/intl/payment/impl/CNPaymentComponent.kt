/*
 * Runs the China-region scan-to-pay flow for Alipay, WeChat and similar channels. The public entry
 * builds an order request through generateCheckPayParam and sends it to
 * PaymentApiManager.createOrder. A successful response with a pay URL opens a QR payment dialog.
 * Before that, it records the trade number on the callback, stores the chosen channel name and may
 * switch the Alipay environment. Server codes 42902 and 40023 go to a modal limit dialog instead.
 * Every other failure is reported straight to the callback with code -1.
 */
package com.xd.intl.payment.impl

import android.app.Activity

import com.xd.intl.common.base.XDGError
import com.xd.intl.common.callback.OnNetReqResultListener
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.LocalCacheManager
import com.xd.intl.common.utils.runWithActivity
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.widget.XDCommonDialog
import com.xd.intl.payment.api.PayDetailsParams
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.CheckPayResult
import com.xd.intl.payment.entities.PayChannelTypeBean
import com.xd.intl.payment.entities.ProductSkuInfo
import com.xd.intl.payment.entities.ScanQRCodeCheckPayParams
import com.xd.intl.payment.entities.ScanQRCodePayInfo
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean
import com.xd.intl.payment.ui.checkout.qr.DialogCNScanQRCodePay
import com.xd.intl.payment.utils.AlipayApiHelper
import com.xd.intl.payment.utils.PaymentApiManager
import com.xd.intl.payment.wallet.XDGPaymentResult

import java.math.BigDecimal

import kotlin.jvm.JvmStatic

import retrofit2.Response

/**
 * 处理支付宝、微信等国区支付业务
 */
object CNPaymentComponent {
    /**
     * Fixed currency sent with every order request built here.
     */
    private const val CN_CURRENCY = "CNY"

    /**
     * 扫码支付
     */
    @JvmStatic
    fun startScanQRCodePaymentProcess(
        activity: Activity,
        payDetailsParams: PayDetailsParams?,
        productSkuInfo: ProductSkuInfo?,
        payChannelTypeBean: PayChannelTypeBean,
        purchaseEventParametersBean: XDGPurchaseEventParametersBean,
        trace: PaymentLogTrace?,
        callback: XDGPaymentCallback<Any>?,
    ) {
        // 1. check order
        val checkOrderParams =
            generateCheckPayParam(payDetailsParams, productSkuInfo, payChannelTypeBean, trace)
        // The request is built once and carries the trace so order creation can be logged against
        // the same session.
        val checkOrderObservable = PaymentApiManager.createOrder(checkOrderParams, trace)
        // The listener receives the whole Retrofit Response rather than only its body, so the HTTP
        // Date header can be read later.
        checkOrderObservable.runWithActivity(activity, object :
            OnNetReqResultListener<Response<CheckPayResult>> {
            override fun onSuccess(result: Response<CheckPayResult>) {
                // 2. try to start wechat or alipay
                if (result.isSuccessful && result.body() != null) {
                    // Safe to force-unwrap because the enclosing check has just confirmed the body
                    // is non-null.
                    val checkPayResult = result.body()!!
                    // An empty pay URL leaves nothing to show in a QR code, so the order is logged
                    // as failed and the callback gets -1 before any state is changed.
                    if (checkPayResult.payUrl.isNullOrEmpty()) {
                        val errMsg = "error create internal order, payUrl is null or empty"
                        PaymentLogger.orderCreateFailed(trace, "-1", errMsg)
                        XDLogger.e("startScanQRCodePaymentProcess error: " + errMsg)
                        if (callback != null) {
                            callback.onPaymentCallbackReal(XDGPaymentResult(-1, errMsg), null)
                        }
                        return
                    }
                    // Runs before the dialog opens so the callback already carries the server
                    // trade number; it is skipped silently when the callback or its
                    // originOrderInfo is null.
                    callback?.originOrderInfo?.orderId = checkPayResult.tradeNo
                    // channel type 4: Alipay, env code 1: online
                    if (payChannelTypeBean.channelType == 4) {
                        // Any env code other than 1 passes false; other channels leave the Alipay
                        // environment as it is.
                        AlipayApiHelper.setEnv(checkPayResult.paymentEnvCode == 1)
                    }
                    LocalCacheManager.saveUserSelectedPayType(payChannelTypeBean.channelName)
                    // The server's Date header gives the dialog a "now" consistent with
                    // timeExpire; a missing or unparseable header yields 0.
                    val responseHeaderDateTimeMillis =
                        result.headers().getDate("date")?.time ?: 0L
                    XDLogger.d("responseHeaderDateTimeMillis: ${responseHeaderDateTimeMillis}")
                    // amount turns salePrice into a double, e.g. "6.00" gives 6.0 and a null SKU
                    // or price gives 0.0; a non-numeric price string would throw from BigDecimal.
                    DialogCNScanQRCodePay.newInstance(
                        ScanQRCodePayInfo(
                            payType = payChannelTypeBean.channelName,
                            payUrl = checkPayResult.payUrl,
                            tradeNo = checkPayResult.tradeNo,
                            pollingTime = checkPayResult.pollingTime,
                            nowTime = responseHeaderDateTimeMillis,
                            timeExpire = checkPayResult.timeExpire,
                            amount = BigDecimal(productSkuInfo?.salePrice ?: "0").toDouble()
                        ),
                        purchaseEventParametersBean, trace, callback
                    ).show(
                        activity.fragmentManager,
                        "DialogCNScanQRCodePay"
                    )
                } else {
                    // Reached when the HTTP status is not 2xx or the body is null; the caller gets
                    // -1 and no dialog is shown.
                    val errMsg = "error create internal order, payUrl is null or empty"
                    PaymentLogger.orderCreateFailed(trace, "-1", errMsg)
                    XDLogger.e("startScanQRCodePaymentProcess error: " + errMsg)
                    if (callback != null) {
                        callback.onPaymentCallbackReal(XDGPaymentResult(-1, errMsg), null)
                    }
                }
            }

            // Business errors 42902 and 40023 get a user-facing dialog, and all other errors are
            // reported directly.
            override fun onFailure(httpErrCode: Int, apiError: XDGError) {
                // 3. notify
                if (42902 == apiError.code || 40023 == apiError.code) {
                    // A missing map, a missing key or a non-String value all fall back to an empty
                    // title.
                    val dialogTitle =
                        apiError.errorDataMap?.get("title") as? String ?: ""
                    // Content prefers the map's "content" string, then the error message, then an
                    // empty string.
                    val dialogContent = apiError.errorDataMap?.get("content") as? String
                        ?: apiError.message ?: ""
                    showAntiAddictionPayLimitDialog(
                        activity,
                        dialogTitle,
                        dialogContent,
                        apiError.message ?: "",
                        callback
                    )
                } else {
                    // The detailed debug message is preferred over the plain message for both the
                    // callback and the log.
                    val detailDebugMsg = apiError.detailDebugMsg ?: apiError.message
                    if (callback != null) {
                        callback.onPaymentCallbackReal(
                            XDGPaymentResult(
                                -1,
                                detailDebugMsg
                            ), null
                        )
                    }
                    XDLogger.e("startScanQRCodePaymentProcess error: $httpErrCode, $detailDebugMsg")
                }
            }

        }, true)
    }

    private fun generateCheckPayParam(
        payDetailsParams: PayDetailsParams?,
        productSkuInfo: ProductSkuInfo?,
        payChannelTypeBean: PayChannelTypeBean,
        trace: PaymentLogTrace?,
    ): ScanQRCodeCheckPayParams {
        // Missing params or SKU fields become null, and a missing user id becomes "". priceMicros
        // scales the sale price by one million without rounding, e.g. "6.00" gives "6000000.00"
        // and a null price gives "0".
        return ScanQRCodeCheckPayParams(
            xdRoleId = payDetailsParams?.roleId,
            xdServerId = payDetailsParams?.serverId,
            channelType = payChannelTypeBean.channelType,
            currency = CN_CURRENCY,
            country = 0,
            gameOrderId = payDetailsParams?.gameOrderId,
            paymentType = payChannelTypeBean.paymentType,
            productId = payDetailsParams?.productId,
            gameExt = payDetailsParams?.ext,
            xdUid = GlobalUserStore.getCurrentXDUser()?.id ?: "",
            platformId = "",
            eventSessionId = trace?.eventSessionId ?: "",
            price = productSkuInfo?.salePrice,
            priceMicros = BigDecimal(productSkuInfo?.salePrice ?: "0").multiply(
                BigDecimal.valueOf(
                    1_000_000
                )
            ).toString(),
            subChannelCode = payChannelTypeBean.subChannelCode
        )
    }

    /**
     * The callback is only notified from inside the dialog action or the catch block, so the
     * payment result is delivered after user interaction or on a display failure.
     */
    private fun showAntiAddictionPayLimitDialog(
        activity: Activity,
        title: String,
        content: String,
        errorMsg: String,
        paymentCallback: XDGPaymentCallback<Any>?,
    ) {
        try {
            val dialog = XDCommonDialog.newInstance(
                title,
                content,
                true,
                "",
                "确定",
                null,
                null
            ) {
                // The result code is always 42902 here, even when the server returned 40023, and
                // the original error message is kept.
                paymentCallback?.also {
                    it.onPaymentCallbackReal(
                        XDGPaymentResult(
                            42902,
                            errorMsg
                        ),
                        null
                    )
                }
            }
            // Shown through the Activity's platform fragmentManager under a fixed tag.
            dialog.show(activity.fragmentManager, "XDCommonDialog")
        } catch (ex: java.lang.Exception) {
            // If building or showing the dialog throws, the caller still receives a result: code
            // -1 with the exception text.
            val logLine = "showAntiAddictionPayLimitDialog error: ${ex.message}"
            XDLogger.w(
                logLine
            )
            if (paymentCallback != null) {
                paymentCallback.onPaymentCallbackReal(XDGPaymentResult(-1, logLine), null)
            }
        }
    }
}
