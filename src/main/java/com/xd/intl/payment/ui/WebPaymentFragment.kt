package com.xd.intl.payment.ui

import android.app.DialogFragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.ui.WebFuncCustomTabActivity
import com.xd.intl.common.utils.SimpleLocalBroadcastManager

/**
 * Web pay outside CN. A fragment without a view: it opens the pay page through
 * WebFuncCustomTabActivity (a Custom Tab) and waits for that screen's result. The page ends the
 * payment by redirecting to the pay URL's redirect_uri with query state "success", "cancel" or
 * "fail" (plus message); closing the tab cancels.
 */
class WebPaymentFragment : DialogFragment() {

    interface WebPayCallback {
        fun payCompleted()

        fun payCancel()

        fun payError(errorMessage: String?)
    }

    companion object {
        private const val EXTRA_URL = "extra_url"

        @JvmStatic
        fun newInstance(url: String, webPayCallback: WebPayCallback?): WebPaymentFragment {
            return WebPaymentFragment().apply {
                arguments = Bundle().apply { putString(EXTRA_URL, url) }
                this.webPayCallback = webPayCallback
            }
        }
    }

    private var webPayCallback: WebPayCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showsDialog = false
        // A recreated fragment has no callback left to answer, and the tab is already open.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss()
            return
        }
        SimpleLocalBroadcastManager.getBroadCastManager(WebFuncCustomTabActivity.RECEIVER_NAME)
            .registerReceiver { result, extras -> onWebResult(result, extras) }
        startActivity(
            Intent(activity, WebFuncCustomTabActivity::class.java)
                .putExtra(WebFuncCustomTabActivity.EXTRA_LAUNCH_URL, arguments?.getString(EXTRA_URL))
        )
    }

    private fun onWebResult(result: Int, extras: Map<String, Any?>?) {
        SimpleLocalBroadcastManager.getBroadCastManager(WebFuncCustomTabActivity.RECEIVER_NAME).unRegisterReceiver()
        val callback = webPayCallback
        webPayCallback = null
        when (result) {
            WebFuncCustomTabActivity.RESULT_REDIRECT -> {
                val url = extras?.get(WebFuncCustomTabActivity.EXTRA_RESULT_URL) as? String
                PaymentLogger.refreshByReceivedBroadcast(PaymentLogger.activeWebTrace, url)
                val uri = url?.let { Uri.parse(it) }
                when (uri?.getQueryParameter("state")) {
                    "success" -> callback?.payCompleted()
                    "cancel" -> callback?.payCancel()
                    else -> callback?.payError(uri?.getQueryParameter("message") ?: "web pay failed")
                }
            }

            WebFuncCustomTabActivity.RESULT_CANCEL -> callback?.payCancel()
            else -> callback?.payError("no browser can open the payment page")
        }
        dismissAllowingStateLoss()
    }
}
