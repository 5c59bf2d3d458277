package com.xd.sdk.push.cn.utils

import com.alibaba.sdk.android.push.CommonCallback
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.utils.XDLogger

/**
 * Turns a push service result into a Boolean callback: success is (true, null), failure is
 * (false, an XDGError 60001 carrying the push service's code and message).
 */
internal class AliPushCommonCallback(
    private val action: String,
    private val callback: Callback<Boolean>?
) : CommonCallback {

    override fun onSuccess(response: String?) {
        XDLogger.i("AliPushSDKHelper $action success: $response")
        callback?.onCallback(true, null)
    }

    override fun onFailed(errorCode: String?, errorMessage: String?) {
        XDLogger.w("AliPushSDKHelper $action failed: $errorCode, $errorMessage")
        callback?.onCallback(
            false,
            XDGError(60001, "$action failed: errorCode=${errorCode}, errorMsg=${errorMessage}")
        )
    }
}
