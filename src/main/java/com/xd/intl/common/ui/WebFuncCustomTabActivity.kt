package com.xd.intl.common.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.xd.intl.common.cct.CustomTabUtils
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.common.utils.XDLogger

/**
 * Hosts a web payment in a Custom Tab and waits for the way back.
 *
 * Started with [EXTRA_LAUNCH_URL] = the payment page, it opens the page in a Custom Tab above
 * itself. The page ends by redirecting to CustomTabUtils.getCCTRedirectUrl(); the scheme handler
 * brings that URI back here with [ACTION_CCT_REDIRECT] (through onNewIntent, as CLEAR_TOP closes
 * the tab). Returning to this screen without a redirect means the user closed the tab. Each
 * outcome goes out once on the [RECEIVER_NAME] broadcast channel, then this screen finishes:
 * [RESULT_REDIRECT] with the redirect URI under [EXTRA_RESULT_URL], [RESULT_CANCEL], or
 * [RESULT_ERROR] when no browser can show the page.
 */
class WebFuncCustomTabActivity : Activity() {

    private var customTabShown = false
    private var resultSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent?.action == ACTION_CCT_REDIRECT) {
            // The redirect found no screen waiting for it (the payment screen is gone), so the
            // payment it belonged to can no longer be followed.
            PaymentLogger.cancelByCreateDirectly(PaymentLogger.activeWebTrace)
            sendResult(RESULT_CANCEL, null)
            return
        }
        val url = intent?.getStringExtra(EXTRA_LAUNCH_URL)
        if (url.isNullOrEmpty()) {
            XDLogger.e("WebFuncCustomTabActivity: no payment url")
            sendResult(RESULT_ERROR, null)
            return
        }
        val customTabIntent = CustomTabUtils.buildCustomTabIntent(url)
        PaymentLogger.callCCTPageInfo(
            PaymentLogger.activeWebTrace,
            packageManager.resolveActivity(customTabIntent, PackageManager.MATCH_DEFAULT_ONLY)
        )
        try {
            startActivity(customTabIntent)
        } catch (e: ActivityNotFoundException) {
            PaymentLogger.cancelByNoActivityException(PaymentLogger.activeWebTrace, url)
            sendResult(RESULT_ERROR, null)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent?.action == ACTION_CCT_REDIRECT) {
            sendResult(RESULT_REDIRECT, mapOf(EXTRA_RESULT_URL to intent.getStringExtra(EXTRA_LAUNCH_URL)))
        }
    }

    override fun onStop() {
        super.onStop()
        if (!resultSent) {
            customTabShown = true
        }
    }

    override fun onResume() {
        super.onResume()
        if (customTabShown && !resultSent) {
            PaymentLogger.webPaymentCancelByResume(PaymentLogger.activeWebTrace)
            sendResult(RESULT_CANCEL, null)
        }
    }

    private fun sendResult(result: Int, extras: Map<String, Any?>?) {
        if (resultSent) return
        resultSent = true
        SimpleLocalBroadcastManager.getBroadCastManager(RECEIVER_NAME).sendBroadcast(result, extras)
        finish()
    }

    companion object {
        const val ACTION_CCT_REDIRECT = "WebFuncCustomTabActivity.action_cctRedirect"
        const val EXTRA_LAUNCH_URL = "extra_launch_url"

        const val RECEIVER_NAME = "web_func_custom_tab_receiver"
        const val EXTRA_RESULT_URL = "url"
        const val RESULT_REDIRECT = 0
        const val RESULT_CANCEL = 1
        const val RESULT_ERROR = -1
    }
}
