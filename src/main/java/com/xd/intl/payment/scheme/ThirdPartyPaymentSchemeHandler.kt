/*
 * Recognizes deep links whose host is xd.web.dispatcher and whose path is /thirdPartyPayment, logs
 * the full link against the active web payment trace, and passes it to WebFuncCustomTabActivity as
 * its launch URL. buildSchemeUri builds a link with that same host and path under the common
 * scheme, so any link it builds passes canHandle.
 */
package com.xd.intl.payment.scheme

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.xd.intl.common.scheme.SchemeDispatcher
import com.xd.intl.common.scheme.SchemeHandler
import com.xd.intl.common.scheme.SchemeResult
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.ui.WebFuncCustomTabActivity

/**
 * 处理 xd.web.dispatcher/thirdPartyPayment 回跳，转交 WebFuncCustomTabActivity
 */
class ThirdPartyPaymentSchemeHandler  : SchemeHandler {

    companion object {
        private const val SCHEME_PATH = "/thirdPartyPayment"

        fun buildSchemeUri(): String {
            return Uri.Builder()
                .scheme(SchemeDispatcher.commonScheme)
                .authority("xd.web.dispatcher")
                .path(SCHEME_PATH)
                .toString()
        }
    }

    /**
     * Only the host and path are compared, so a link with this host and path matches whatever its
     * scheme is.
     */
    override fun canHandle(uri: Uri) = uri.host == "xd.web.dispatcher"
            && uri.path == SCHEME_PATH

    override fun handle(activity: Activity, uri: Uri): SchemeResult {
        val url: String = uri.toString()
        PaymentLogger.receivedWebSchemeData(PaymentLogger.activeWebTrace, url)
        // 打开WebFuncCustomTabActivity
        val intent = Intent(activity, WebFuncCustomTabActivity::class.java).apply {
            action = "WebFuncCustomTabActivity.action_cctRedirect"
            putExtra("extra_launch_url", url)
            // With CLEAR_TOP and SINGLE_TOP together, an existing WebFuncCustomTabActivity in the
            // task is brought forward and receives this intent instead of a new copy being stacked
            // on top.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        activity.startActivity(intent)
        return SchemeResult.Success()
    }

}
