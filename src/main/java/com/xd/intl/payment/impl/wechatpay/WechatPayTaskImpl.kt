package com.xd.intl.payment.impl.wechatpay

import android.app.Activity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.payment.api.AbsPayTask
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.utils.WXPayApiHelper
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.intl.payment.wxapi.WXPayEntryActivity
import org.json.JSONObject

class WechatPayTaskImpl : AbsPayTask() {

    /**
     * The pay string is the server's JSON of WeChat's APP pay parameters (appid, partnerid,
     * prepayid, package, noncestr, timestamp, sign). WeChat returns the result to
     * WXPayEntryActivity, which forwards it on the receiver registered here.
     */
    override fun goRealPay(
        activity: Activity?,
        orderInfoStr: String?,
        paymentCallback: XDGPaymentCallback<Any>?
    ) {
        val payReq = runCatching { toPayReq(orderInfoStr!!) }.getOrNull()
        val wxApi = activity?.let { WXPayApiHelper.getInstance().getWXApi(it) }
        if (payReq == null || wxApi == null) {
            paymentCallback?.onPaymentCallbackReal(
                XDGPaymentResult(-1, "made a exception while start WeChatPay, the activity or orderInfoStr is invalid"),
                getPurchaseEventParametersBean()
            )
            return
        }
        // Only the current payment's callback receives results on this channel name.
        val broadcastManager = SimpleLocalBroadcastManager
            .getBroadCastManager(WXPayEntryActivity.RECEIVER_NAME)
            .apply { this.unRegisterReceiver() }
        broadcastManager.registerReceiver { action, _ ->
            paymentCallback?.onPaymentCallbackReal(
                XDGPaymentResult(action, getDebugMessage(action)),
                getPurchaseEventParametersBean()
            )
        }
        // WeChat accepts requests only from an app registered under the request's appId.
        wxApi.registerApp(payReq.appId)
        if (!wxApi.sendReq(payReq)) {
            broadcastManager.unRegisterReceiver()
            paymentCallback?.onPaymentCallbackReal(
                XDGPaymentResult(-1, "start WeChatPay failed"),
                getPurchaseEventParametersBean()
            )
        }
    }

    private fun toPayReq(orderInfoStr: String): PayReq {
        val json = JSONObject(orderInfoStr)
        return PayReq().apply {
            appId = json.optString("appid").ifEmpty {
                XDConfigManager.getInstance()?.xdConfig?.weChatConfig?.appId.orEmpty()
            }
            partnerId = json.getString("partnerid")
            prepayId = json.getString("prepayid")
            packageValue = json.optString("package", "Sign=WXPay")
            nonceStr = json.getString("noncestr")
            timeStamp = json.getString("timestamp")
            sign = json.getString("sign")
        }
    }

    /**
     * The action codes match WXPayEntryActivity: 0 is success, 1 is cancel, and any other value is
     * an error.
     */
    private fun getDebugMessage(action: Int): String {
        return when (action) {
            0 -> ""
            1 -> "用户取消"
            else -> "未知错误"
        }
    }

    override fun getPayChannelName(): String = "WeChatPay"

    override fun getPayChannelType(): Int = 3
}
