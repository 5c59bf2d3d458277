package com.xd.intl.web.kit

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Receives the page events that BridgeWebChromeClient forwards.
 */
interface XDWebChromeClientDelegate {

    fun onProgressChanged(view: WebView?, newProgress: Int)

    fun onReceivedTitle(view: WebView?, title: String?)

    /**
     * Returning true takes over filePathCallback, which must then be completed; false leaves the
     * choice to the default WebChromeClient.
     */
    fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean
}
