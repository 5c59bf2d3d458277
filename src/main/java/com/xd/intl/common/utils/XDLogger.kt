package com.xd.intl.common.utils

import android.util.Log

/**
 * The SDK's log facade, all under one tag. Callers gate verbose output themselves with
 * EnvHelper.isLogDebuggable(); a null message logs as "null".
 */
object XDLogger {

    private const val TAG = "XDSDK"

    @JvmStatic
    fun d(msg: String?) {
        Log.d(TAG, msg.toString())
    }

    @JvmStatic
    fun i(msg: String?) {
        Log.i(TAG, msg.toString())
    }

    @JvmStatic
    fun w(msg: String?) {
        Log.w(TAG, msg.toString())
    }

    @JvmStatic
    fun e(msg: String?) {
        Log.e(TAG, msg.toString())
    }
}
