/*
 * Holds one shared WeChat API client, created on first use with the configured app id, and answers
 * whether WeChat payment can be used. The pay-enabled check needs a non-empty app id, a loadable
 * SDK class and an installed WeChat app; each failed condition returns false instead of throwing.
 */
package com.xd.intl.payment.utils

import android.content.Context

import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger

class WXPayApiHelper {

    private var wxApi: IWXAPI? = null

    fun getWXApi(context: Context): IWXAPI? {
        // Only the first caller's context is used; later calls get the cached client whatever
        // context they pass.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(
                context,
                XDConfigManager.getInstance()?.xdConfig?.weChatConfig?.appId
            )
        }
        return wxApi
    }

    fun isWXPayEnable(context: Context): Boolean {
        val appId = XDConfigManager.getInstance()?.xdConfig?.weChatConfig?.appId
        if (appId.isNullOrEmpty()) {
            return false
        }
        try {
            Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
        } catch (e: Throwable) {
            XDLogger.w("check wechat pay env error: $e")
            return false
        }
        return getWXApi(context)?.isWXAppInstalled ?: false
    }

    fun isWXAppInstalled(context: Context): Boolean {
        return try {
            getWXApi(context)?.isWXAppInstalled ?: false
        } catch (e: Throwable) {
            XDLogger.w("check wechat installed error: $e")
            false
        }
    }

    companion object {
        private val helper: WXPayApiHelper by lazy {
            WXPayApiHelper()
        }

        fun getInstance(): WXPayApiHelper {
            return helper
        }
    }
}
