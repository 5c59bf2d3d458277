/*
 * Runs one UnionPay payment on behalf of a waiting listener. It reads a JSON order string from the
 * launching intent, takes its "tn" field and passes that to UPPayAssistEx.startPay. The UnionPay
 * result arrives in onActivityResult as a "pay_result" extra. That result is turned into an int
 * code and broadcast through SimpleLocalBroadcastManager under RECEIVER_NAME, which is where
 * UnionPayTaskImpl listens. Each path that calls sendResult also finishes the activity.
 */
package com.xd.sdk.payment.uppay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.unionpay.UPPayAssistEx
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.common.utils.XDLogger
import org.json.JSONObject

/**
 * UnionPay SDK
 */
class CloudQuickPayActivity : Activity() {

    /**
     * Order info passed in by the launching intent
     */
    private val orderInfoStr: String? by lazy {
        intent?.getStringExtra("extra_orderInfo")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or empty order string reports -1 and closes the activity before any JSON
        // parsing is attempted.
        if (orderInfoStr.isNullOrEmpty()) {
            sendResult(-1)
            finish()
            return
        }
        // A JSON parse error becomes a failed Result. A missing "tn" key does not fail here,
        // because optString returns a default value, so payment still starts with that value.
        kotlin.runCatching {
            val orderInfo = JSONObject(orderInfoStr)
            orderInfo.optString("tn")
        }.also { tnResult ->
            if (tnResult.isSuccess) {
                UPPayAssistEx.startPay(
                    this@CloudQuickPayActivity,
                    null,
                    null,
                    tnResult.getOrNull(),
                    "00" // 00 - 启动线上环境， 01 - 启动测试环境
                )
            } else {
                // malformed order info: report failure instead of leaving the activity open
                sendResult(-1)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the "pay_result" extra is read; requestCode and resultCode are ignored. "success"
        // maps to 0 and "cancel" to 1. Anything else, including null data or a missing extra, maps
        // to -1.
        val result = data?.extras?.getString("pay_result")
        XDLogger.i("CloudQuickPay result: $result")
        when (result) {
            "success" -> {
                sendResult(0)
            }
            "cancel" -> {
                sendResult(1)
            }
            else -> {
                sendResult(-1)
            }
        }
    }

    /**
     * Broadcasts the code and then finishes, so every reported result also closes this activity.
     * No caller passes extraMap, so listeners receive an empty map.
     */
    private fun sendResult(action: Int, extraMap: Map<String, Any?> = emptyMap()) {
        SimpleLocalBroadcastManager.getBroadCastManager(RECEIVER_NAME).sendBroadcast(action, extraMap)
        finish()
    }

    companion object {
        /**
         * UnionPayTaskImpl registers its receiver under this same name, and results sent here
         * reach that receiver.
         */
        const val RECEIVER_NAME = "cloud_quick_pay_receiver"
    }
}
