/*
 * Fetches the refund list, converts the server orders to UI items, and either reports right away
 * when nothing came back or shows a dialog over the given activity and waits for its outcome. The
 * dialog's sealed result is mapped to the caller's callback: Error gives -1 with its own message,
 * while NoRepayOrders and RepayComplete give 0 with fixed texts. Every path passes null as data. A
 * failed fetch or conversion is logged and reported as -1.
 */
package com.xd.sdk.payment.global.domain.processor

import android.app.Activity
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.ioToMain
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.global.data.repository.RepayOrderRepository
import com.xd.sdk.payment.global.model.RepayOrderItem
import com.xd.sdk.payment.global.model.RepayOrderResult
import com.xd.sdk.payment.global.model.toUiRepayOrderList
import com.xd.sdk.payment.global.ui.repay.RepayOrderDialogFragment
import io.reactivex.observers.DisposableSingleObserver

/**
 * 查询补单订单列表用例。
 * 协调退单列表获取 + 对话框展示 + 结果回调。
 */
class QueryRepayOrdersProcessor(private val repayOrderRepository: RepayOrderRepository) {

    fun process(activity: Activity, callback: XDGPaymentCallback<Any>) {
        repayOrderRepository.fetchRefundList()
            .map { serverOrders -> serverOrders.toUiRepayOrderList() }
            .ioToMain()
            .subscribe(object : DisposableSingleObserver<List<RepayOrderItem>>() {
                override fun onSuccess(data: List<RepayOrderItem>) {
                    // This check keeps an empty list from ever opening the dialog. It uses the
                    // same "no repay list" text as the NoRepayOrders branch, so the caller can't
                    // tell which path produced it.
                    if (data.isEmpty()) {
                        callback.onPaymentCallback(
                            XDGPaymentResult(0, "no repay list"), null
                        )
                        return
                    }
                    // From here on, the caller's callback fires only when the dialog reports a
                    // result, not when the list arrives. Its timing therefore depends on the user.
                    RepayOrderDialogFragment.show(activity, data) { result ->
                        when (result) {
                            is RepayOrderResult.Error -> {
                                callback.onPaymentCallback(
                                    XDGPaymentResult(-1, result.message), null
                                )
                            }

                            RepayOrderResult.NoRepayOrders -> {
                                callback.onPaymentCallback(
                                    XDGPaymentResult(0, "no repay list"), null
                                )
                            }

                            RepayOrderResult.RepayComplete -> {
                                callback.onPaymentCallback(
                                    XDGPaymentResult(0, "repay complete"), null
                                )
                            }
                        }
                    }
                }

                override fun onError(throwable: Throwable) {
                    XDLogger.e("queryRepayOrders error: ${throwable.message}")
                    // The log line above prints "null" for a throwable without a message, while
                    // the callback gets this fallback text instead.
                    val msg = throwable.message ?: "query repay orders error"
                    callback.onPaymentCallback(
                        XDGPaymentResult(-1, msg), null
                    )
                }
            })
    }
}
