package com.xd.intl.payment.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.payment.utils.WXPayApiHelper

/**
 * WeChat returns a pay result to the activity "<applicationId>.wxapi.WXPayEntryActivity". The
 * manifest maps that name to this class with an activity-alias; the result goes to
 * WechatPayTaskImpl through the local broadcast RECEIVER_NAME.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWXIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleWXIntent(intent)
    }

    private fun handleWXIntent(intent: Intent?) {
        val handled = runCatching {
            WXPayApiHelper.getInstance().getWXApi(this)?.handleIntent(intent, this) == true
        }.getOrDefault(false)
        if (!handled) {
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    /**
     * WeChat's errCode 0 is paid and -2 cancelled by the user; anything else failed.
     */
    override fun onResp(resp: BaseResp?) {
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            XDLogger.i("WeChatPay result: ${resp.errCode}, ${resp.errStr}")
            val action = when (resp.errCode) {
                0 -> 0
                -2 -> 1
                else -> -1
            }
            SimpleLocalBroadcastManager.getBroadCastManager(RECEIVER_NAME).sendBroadcast(action, emptyMap())
        }
        finish()
    }

    companion object {
        const val RECEIVER_NAME = "wechat_pay_receiver"
    }
}
