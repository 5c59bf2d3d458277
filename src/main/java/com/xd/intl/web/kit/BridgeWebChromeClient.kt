/*
 * A WebChromeClient that logs progress, title and file chooser events when debug logging is on,
 * and forwards each one to an optional delegate. Until setDelegate is called, only the base
 * WebChromeClient behaviour runs. For file choosers the delegate can take the request by returning
 * true; otherwise the base implementation decides.
 */
package com.xd.intl.web.kit

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.XDLogger

class BridgeWebChromeClient : WebChromeClient() {

    /**
     * Null until setDelegate is called; a later call replaces it for all following callbacks.
     */
    private var delegate: XDWebChromeClientDelegate? = null

    fun setDelegate(delegate: XDWebChromeClientDelegate) {
        this.delegate = delegate
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // The base handling runs first, so the delegate is told only after the platform has
        // processed the change.
        super.onProgressChanged(view, newProgress)
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("onProgressChanged: $newProgress")
        }
        delegate?.onProgressChanged(view,newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("onReceivedTitle: $title")
        }
        delegate?.onReceivedTitle(view, title)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("onShowFileChooser")
        }
        // A missing delegate and a false result both differ from true, so either one falls through
        // to super, which returns false, and no chooser is shown.
        if (delegate?.onShowFileChooser(
                webView,
                filePathCallback,
                fileChooserParams
            ) == true
        ) {
            return true
        }
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }

}
