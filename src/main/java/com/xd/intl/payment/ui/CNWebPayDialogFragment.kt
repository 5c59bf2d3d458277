/*
 * Shows a CN pay page in a full-screen dialog and turns how it ends into one WebPayCallback call.
 * initView builds the WebView and sends each URL load through shouldOverrideUrlLoading. Result
 * URLs go to handleResultUri. The close button, the back key and every result go through
 * finishWithResult, which clears the callback and dismisses the dialog. The title and URL live in
 * the arguments, but the callback lives only in a field. A recreated dialog therefore has no
 * callback until setWebPayCallback is called again.
 */
package com.xd.intl.payment.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.xd.intl.common.base.BaseDialogFragment
import com.xd.intl.common.scheme.SchemeDispatcher
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.widget.TDSWebView
import com.xd.intl.payment.R

/**
 * CN web pay in an in-app WebView. The pay page ends the payment by navigating to a URL on host
 * SchemeDispatcher.COMMON_SCHEME_HOST, e.g. "xdsdk://xd.web.dispatcher/payResult?state=success",
 * with query state "success", "cancel" or "fail" (plus code and message). Closing the dialog
 * cancels. Links of other schemes (the Alipay or WeChat app) open outside the WebView.
 */
class CNWebPayDialogFragment : BaseDialogFragment() {

    interface WebPayCallback {
        fun payCompleted()

        fun payCancel()

        fun payFailed(errCode: Int, errMsg: String?)
    }

    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_URL = "extra_url"

        @JvmStatic
        fun newInstance(title: String?, url: String): CNWebPayDialogFragment {
            return CNWebPayDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_TITLE, title)
                    putString(EXTRA_URL, url)
                }
            }
        }
    }

    private var webPayCallback: WebPayCallback? = null
    private var webView: TDSWebView? = null

    fun setWebPayCallback(webPayCallback: WebPayCallback?) {
        this.webPayCallback = webPayCallback
    }

    override fun getLayoutResId(): Int {
        return R.layout.xdg_dialog_web_pay_cn
    }

    /**
     * The requested size is ignored, so the dialog always fills the screen.
     */
    override fun setupDialogSize(width: Int, height: Int) {
        super.setupDialogSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun initView(view: View) {
        view.findViewById<TextView>(R.id.tv_title)?.text = arguments?.getString(EXTRA_TITLE).orEmpty()
        view.findViewById<View>(R.id.iv_close)?.setOnClickListener {
            finishWithResult { it.payCancel() }
        }
        val llWebError = view.findViewById<View>(R.id.ll_web_error)
        // The WebView is created in code and kept in a field so that onDestroyView can destroy it.
        val webView = TDSWebView(activity)
        webView.setWebViewClientDelegate(object : TDSWebView.TDSWebViewClientDelegate {
            override fun onPageLoadingCompleted() {}

            override fun onReceivedTitle(title: String?) {}

            override fun shouldOverrideUrlLoading(url: String?): Boolean {
                // A null URL returns false, so the WebView handles it as usual.
                val uri = url?.let { Uri.parse(it) } ?: return false
                // Only the host is compared, so any scheme carrying the dispatcher host counts as
                // a result URL.
                if (uri.host == SchemeDispatcher.COMMON_SCHEME_HOST) {
                    handleResultUri(uri)
                    return true
                }
                // Non-web schemes, such as a pay app's link, are handed to another app. If no app
                // can open one, the failure is only logged. Returning true keeps the WebView from
                // trying to load it.
                if (uri.scheme != "http" && uri.scheme != "https") {
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                        .onFailure { XDLogger.w("CNWebPay open $url error: ${it.message}") }
                    return true
                }
                return false
            }

            override fun showErrorView() {
                llWebError?.visibility = View.VISIBLE
            }

            override fun doUpdateVisitedHistory(url: String?, isReload: Boolean) {}
        })
        view.findViewById<FrameLayout>(R.id.web_container)?.addView(
            webView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        this.webView = webView
        webView.loadUrl(arguments?.getString(EXTRA_URL).orEmpty())
    }

    private fun handleResultUri(uri: Uri) {
        // For example, "state=fail&code=42902&message=x" gives payFailed(42902, "x"). A missing
        // state also fails; a non-numeric code gives -1, and a missing message gives "web pay
        // failed".
        when (uri.getQueryParameter("state")) {
            "success" -> finishWithResult { it.payCompleted() }
            "cancel" -> finishWithResult { it.payCancel() }
            else -> finishWithResult {
                it.payFailed(uri.getQueryParameter("code")?.toIntOrNull() ?: -1, uri.getQueryParameter("message") ?: "web pay failed")
            }
        }
    }

    /**
     * The callback fires at most once; the dialog closes with it.
     */
    private fun finishWithResult(action: (WebPayCallback) -> Unit) {
        // The field is cleared before the call, so a second click or back press after a result
        // only dismisses again.
        val callback = webPayCallback
        webPayCallback = null
        callback?.let(action)
        dismissAllowingStateLoss()
    }

    override fun onDialogBackPressed() {
        finishWithResult { it.payCancel() }
    }

    override fun onDestroyView() {
        // The WebView is destroyed and dropped before the view goes away, so a later view never
        // reuses it.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }
}
