package com.xd.intl.common.widget

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * The customer-service (report) page. Unlike a plain page it lets the user attach files, such as
 * screenshots, through the system picker.
 */
class ReportDialogFragment : WebViewDialogFragment() {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onWebViewCreated(webView: TDSWebView) {
        webView.setWebChromeClientDelegate(object : TDSWebView.TDSWebChromeClientDelegate {
            /**
             * The pre-Lollipop chooser; never called on the SDK's minimum API, answered empty.
             */
            override fun openFileChooser(valueCallback: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
                valueCallback?.onReceiveValue(null)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // A chooser still open is answered empty before the new one takes over.
                this@ReportDialogFragment.filePathCallback?.onReceiveValue(null)
                this@ReportDialogFragment.filePathCallback = filePathCallback
                val intent = fileChooserParams?.createIntent()
                    ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                return try {
                    startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER)
                    true
                } catch (e: ActivityNotFoundException) {
                    this@ReportDialogFragment.filePathCallback = null
                    false
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        filePathCallback?.onReceiveValue(
            if (resultCode == Activity.RESULT_OK) WebChromeClient.FileChooserParams.parseResult(resultCode, data) else null
        )
        filePathCallback = null
    }

    override fun onDestroyView() {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        super.onDestroyView()
    }

    companion object {
        private const val REQUEST_CODE_FILE_CHOOSER = 0x5250

        @JvmStatic
        fun newInstance(title: String, url: String): ReportDialogFragment =
            ReportDialogFragment().apply { arguments = createArguments(title, url) }
    }
}
