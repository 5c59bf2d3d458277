package com.xd.sdk.push.cn.receiver

import android.content.Context
import com.alibaba.sdk.android.push.MessageReceiver
import com.xd.sdk.push.cn.utils.AliPushSDKHelper

/**
 * Receives the notifications opened from the Aliyun channel and hands them to the host's
 * notification callback, which AliPushSDKHelper holds.
 */
class AliPushMessageReceiver : MessageReceiver() {

    override fun onNotificationOpened(context: Context?, title: String?, summary: String?, extraMap: String?) {
        AliPushSDKHelper.onNotificationOpened(title, summary, AliPushSDKHelper.extraMapOf(extraMap))
    }
}
