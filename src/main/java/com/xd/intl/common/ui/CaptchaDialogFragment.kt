/*
 * A DialogFragment that shows a TDSWebView with the challenge URL built from the API base URL, the
 * scene id, the client id and the language. Three paths end the challenge: the web client
 * intercepts the xdcaptcha: result URL, the page reports a load error, or the user cancels. Each
 * path goes through deliver, which clears the listener before calling it, so only the first
 * outcome is heard, and then dismisses. The listener is a plain field set only by newInstance, so
 * an instance the system recreates has none and reports nothing.
 */
package com.xd.intl.common.ui

import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.net.Api
import com.xd.intl.common.utils.HttpUtils
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.UIUtils
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.widget.TDSWebView

/**
 * The captcha challenge: the backend's challenge page for a scene, in a TDSWebView. The page ends
 * by navigating to xdcaptcha://result, with ?token=... when passed or ?code=...&message=... when
 * not. The listener hears exactly once: the token, or "" and an error (also when the page fails
 * to load or the user backs out).
 */
class CaptchaDialogFragment : DialogFragment() {

    interface ICaptchaResultListener {
        fun onResult(token: String, error: XDGError?)
    }

    /**
     * Kept only in memory, not in arguments. deliver clears it.
     */
    private var listener: ICaptchaResultListener? = null
    private var webView: TDSWebView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Outside touches are ignored, but back still cancels and reaches onCancel.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val page = TDSWebView(inflater.context)
        page.setWebViewClientDelegate(object : TDSWebView.TDSWebViewClientDelegate {
            override fun onPageLoadingCompleted() {
            }

            override fun onReceivedTitle(title: String?) {
            }

            // Returning true keeps the WebView from loading the custom scheme. Any other URL
            // returns false and loads normally.
            override fun shouldOverrideUrlLoading(url: String?): Boolean {
                if (url == null || !url.startsWith("$RESULT_SCHEME:")) return false
                val result = Uri.parse(url)
                val token = result.getQueryParameter("token")
                // A non-empty token wins even if a code is present.
                if (!token.isNullOrEmpty()) {
                    deliver(token, null)
                } else {
                    // For example, code=abc or a missing code gives -1, and a missing message gets
                    // the default text.
                    val code = result.getQueryParameter("code")?.toIntOrNull() ?: CODE_FAILED
                    deliver("", XDGError(code, result.getQueryParameter("message") ?: "captcha not passed"))
                }
                return true
            }

            override fun showErrorView() {
                deliver("", XDGError(CODE_FAILED, "captcha page failed to load"))
            }

            override fun doUpdateVisitedHistory(url: String?, isReload: Boolean) {
            }
        })
        webView = page
        // A missing scene id is still sent, as scene_id with an empty value.
        page.loadUrl(challengeUrl(arguments?.getString(ARG_SCENE_ID).orEmpty()))
        return page
    }

    override fun onStart() {
        super.onStart()
        // At a density where 40dp is 120px and 340dp is 1020px, a 1080px-wide screen gives
        // min(1020, 960) = 960px.
        val margin = UIUtils.dp2px(40f)
        dialog?.window?.setLayout(
            UIUtils.dp2px(340f).coerceAtMost(UIUtils.getScreenWidth() - margin),
            UIUtils.dp2px(420f).coerceAtMost(UIUtils.getScreenHeight() - margin)
        )
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        // If a result already went out, the listener is null and deliver does nothing.
        deliver("", XDGError(CODE_CANCEL, "user cancel"))
    }

    override fun onDestroyView() {
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    private fun deliver(token: String, error: XDGError?) {
        // The listener is cleared before onResult, so a call made from inside the listener also
        // stops here.
        val current = listener ?: return
        listener = null
        current.onResult(token, error)
        // Allowing state loss lets a result that arrives after the host saved its state still
        // close the dialog.
        dismissAllowingStateLoss()
    }

    private fun challengeUrl(sceneId: String): String {
        val base = Uri.parse(Api.getBaseUrl())
        // The path is added after the base path, e.g. a base path /api gives
        // /api/captcha/v1/challenge.
        val page = base.buildUpon().appendEncodedPath(CHALLENGE_PATH).build()
        // A null client id, when there is no config, is left out of the query.
        return HttpUtils.buildUri(
            page, mapOf(
                "scene_id" to sceneId,
                "client_id" to XDConfigManager.getInstance().xdConfig?.clientId,
                "lang" to Res.INSTANCE.lang
            )
        ).toString()
    }

    companion object {
        private const val ARG_SCENE_ID = "scene_id"
        private const val RESULT_SCHEME = "xdcaptcha"
        private const val CHALLENGE_PATH = "captcha/v1/challenge"

        /**
         * Same codes as payment results: 1 cancelled by the user, -1 failed.
         */
        private const val CODE_CANCEL = 1
        private const val CODE_FAILED = -1

        @JvmStatic
        fun newInstance(sceneId: String, listener: ICaptchaResultListener): CaptchaDialogFragment =
            CaptchaDialogFragment().apply {
                arguments = Bundle().apply { putString(ARG_SCENE_ID, sceneId) }
                this.listener = listener
            }
    }
}
