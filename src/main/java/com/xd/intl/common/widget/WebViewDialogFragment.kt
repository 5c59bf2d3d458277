/*
 * onCreateView reads the title and url that createArguments stored and builds the views. It keeps
 * the page in a field so that the back-key listener set in onCreateDialog and the cleanup in
 * onDestroyView can reach it. The client delegate connects page events to the title text and the
 * retry text.
 */
package com.xd.intl.common.widget

import android.app.Dialog
import android.app.DialogFragment
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.UIUtils

/**
 * A web page in a full-screen dialog: a title bar with a close button above a TDSWebView. An
 * empty title shows the page's own. Back goes back in the page's history before it closes the
 * dialog. A failed load shows a retry text in place of the page.
 */
open class WebViewDialogFragment : DialogFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; while it is null, back simply closes the
     * dialog.
     */
    private var webView: TDSWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Back is consumed on both key-down and key-up but acts only on up, so one press steps
        // back exactly once and never triggers the default cancel.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK) return@setOnKeyListener false
            if (event.action == KeyEvent.ACTION_UP) {
                val page = webView
                // Example: after the url and one followed link, the first back returns to the url
                // and the second dismisses. The state-loss variant avoids a crash after state is
                // saved.
                if (page != null && page.canGoBack()) page.goBack() else dismissAllowingStateLoss()
            }
            true
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // Missing arguments become empty strings; an empty title lets onReceivedTitle fill in the
        // page's title.
        val title = arguments?.getString(ARG_TITLE).orEmpty()
        val url = arguments?.getString(ARG_URL).orEmpty()

        val titleBar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val titleText = TextView(context).apply {
            text = title
            textSize = 16f
            setTextColor(Color.BLACK)
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.END
            setPadding(UIUtils.dp2px(16f), 0, 0, 0)
        }
        // Zero width with weight 1 gives the title all the room left of the 48dp close button.
        titleBar.addView(titleText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val closeButton = TextView(context).apply {
            text = "\u2715"
            textSize = 18f
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
            setOnClickListener { dismissAllowingStateLoss() }
        }
        titleBar.addView(closeButton, LinearLayout.LayoutParams(UIUtils.dp2px(48f), UIUtils.dp2px(48f)))

        val page = TDSWebView(context)
        val retryText = TextView(context).apply {
            // Looked up in the language set through Res.init; a missing resource shows its name.
            text = Res.getStringValue(context, "tds_network_error_retry")
            setTextColor(Color.DKGRAY)
            gravity = Gravity.CENTER
            visibility = View.GONE
            // Hides itself and reloads the original url; another failure shows it again through
            // showErrorView.
            setOnClickListener {
                visibility = View.GONE
                page.loadUrl(url)
            }
        }
        val content = FrameLayout(context).apply {
            addView(page, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Added after the page, so it is drawn over the page when it is visible.
            addView(retryText, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        page.setWebViewClientDelegate(object : TDSWebView.TDSWebViewClientDelegate {
            override fun onPageLoadingCompleted() {
            }

            override fun onReceivedTitle(pageTitle: String?) {
                // Compares the captured argument, so a title the caller gave is never replaced.
                if (title.isEmpty()) {
                    titleText.text = pageTitle
                }
            }

            override fun shouldOverrideUrlLoading(url: String?): Boolean = false

            override fun showErrorView() {
                retryText.visibility = View.VISIBLE
            }

            override fun doUpdateVisitedHistory(url: String?, isReload: Boolean) {
            }
        })
        webView = page
        page.loadUrl(url)

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(titleBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Height 0 with weight 1 gives the page all the height below the title bar.
            addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onDestroyView() {
        webView?.destroy()
        // Cleared after the page is destroyed, so a later back closes the dialog instead of using
        // that page.
        webView = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "WebViewDialogFragment"

        private const val ARG_TITLE = "title"
        private const val ARG_URL = "url"

        @JvmStatic
        fun newInstance(title: String, url: String): WebViewDialogFragment =
            WebViewDialogFragment().apply { arguments = createArguments(title, url) }

        /**
         * Subclass factories call this too, so they fill the same keys that onCreateView reads.
         */
        internal fun createArguments(title: String, url: String): Bundle = Bundle().apply {
            putString(ARG_TITLE, title)
            putString(ARG_URL, url)
        }
    }
}
