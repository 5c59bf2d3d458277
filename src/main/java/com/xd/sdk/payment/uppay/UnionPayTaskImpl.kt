/*
 * Starts a UnionPay payment and relays its outcome to the caller's callback. goRealPay rejects an
 * empty order string at once with code -1. Otherwise it replaces the receiver on the shared
 * broadcast channel and then launches CloudQuickPayActivity with the order string. The activity
 * broadcasts 0, 1 or -1, which the receiver forwards as an XDGPaymentResult with a message from
 * getDebugMessage.
 */
package com.xd.sdk.payment.uppay

import android.app.Activity
import android.content.Intent
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.payment.api.AbsPayTask
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.wallet.XDGPaymentResult

internal class UnionPayTaskImpl : AbsPayTask() {

    override fun goRealPay(
        activity: Activity,
        orderInfoStr: String?,
        paymentCallback: XDGPaymentCallback<Any>?
    ) {
        // This check fails synchronously through the callback, so no receiver is registered and no
        // activity is started for bad input.
        if (orderInfoStr.isNullOrEmpty()) {
            paymentCallback?.onPaymentCallbackReal(
                XDGPaymentResult(
                    -1,
                    "made a exception while start UnionPay, the orderInfoStr is null or empty"
                ),
                getPurchaseEventParametersBean()
            )
            return
        }
        // unRegisterReceiver runs before registerReceiver. The whole registration finishes before
        // startActivity, so the listener is already in place when the activity broadcasts its
        // result.
        SimpleLocalBroadcastManager
            .getBroadCastManager(CloudQuickPayActivity.RECEIVER_NAME)
            .apply { this.unRegisterReceiver() }
            .also {
                // The broadcast code becomes the result code unchanged. For example, a user cancel
                // arrives as 1 and yields XDGPaymentResult(1, "用户取消").
                it.registerReceiver { action, _ ->
                    paymentCallback?.onPaymentCallbackReal(
                        XDGPaymentResult(action, getDebugMessage(action)),
                        getPurchaseEventParametersBean()
                    )
                }
            }
        activity.startActivity(
            Intent(
                activity,
                CloudQuickPayActivity::class.java
            ).putExtra("extra_orderInfo", orderInfoStr)
        )
    }

    /**
     * Success (0) carries an empty message, 1 means the user cancelled, and any other code, such
     * as -1, gives the unknown-error text.
     */
    private fun getDebugMessage(action: Int): String {
        return when (action) {
            0 -> ""
            1 -> "用户取消"
            else -> "未知错误"
        }
    }

    override fun getPayChannelName(): String = "CloudQuickPay"

    override fun getPayChannelType(): Int = 21
}
