/*
 * Pays an order string through the Alipay SDK as pay channel "Alipay", type 4. goRealPay checks
 * its inputs and runs the blocking SDK call off the main thread. toResultCode then maps Alipay's
 * result status to an XDGPaymentResult code. Every outcome, including bad input and thrown errors,
 * goes to the same callback together with getPurchaseEventParametersBean().
 */
package com.xd.intl.payment.impl.alipay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.payment.api.AbsPayTask
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.wallet.XDGPaymentResult
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AlipayTaskImpl : AbsPayTask() {

    /**
     * PayTask.payV2 blocks until the user leaves Alipay, so it runs on an io thread; the result is
     * reported on the main thread.
     */
    override fun goRealPay(
        activity: Activity?,
        orderInfoStr: String?,
        paymentCallback: XDGPaymentCallback<Any>?
    ) {
        // A missing activity or an empty order string reports -1 right away, and the SDK is never
        // started.
        if (activity == null || orderInfoStr.isNullOrEmpty()) {
            paymentCallback?.onPaymentCallbackReal(
                XDGPaymentResult(-1, "made a exception while start Alipay, the activity or orderInfoStr is null"),
                getPurchaseEventParametersBean()
            )
            return
        }
        // If payV2 returns null, orEmpty gives an empty map. Its missing resultStatus then maps to
        // -1 instead of crashing.
        Single.fromCallable { PayTask(activity).payV2(orderInfoStr, true).orEmpty() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val resultStatus = result["resultStatus"]
                XDLogger.i("Alipay result: $resultStatus")
                paymentCallback?.onPaymentCallbackReal(
                    XDGPaymentResult(toResultCode(resultStatus), result["memo"].orEmpty()),
                    getPurchaseEventParametersBean()
                )
            }, { throwable ->
                paymentCallback?.onPaymentCallbackReal(
                    XDGPaymentResult(-1, "Alipay error: ${throwable.message}"),
                    getPurchaseEventParametersBean()
                )
            })
    }

    /**
     * Alipay result status: 9000 paid, 6001 cancelled by the user, 8000 and 6004 still being
     * processed, 6002 network error; anything else failed.
     */
    private fun toResultCode(resultStatus: String?): Int {
        // For example, "6004" gives 2 (processing) and a null status gives -1.
        return when (resultStatus) {
            "9000" -> 0
            "6001" -> 1
            "8000", "6004" -> 2
            "6002" -> -2
            else -> -1
        }
    }

    override fun getPayChannelName(): String = "Alipay"

    override fun getPayChannelType(): Int = 4
}
