package com.xd.sdk.push.cn.callback

/**
 * The host's listener for opened push notifications. extraMap holds the message's custom
 * key/value data.
 */
interface IAliPushCallback {
    fun onOpened(title: String?, summary: String?, extraMap: Map<String, String>?)
}
