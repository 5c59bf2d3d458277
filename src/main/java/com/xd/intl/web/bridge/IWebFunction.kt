package com.xd.intl.web.bridge

/**
 * A function that a page calls through the web bridge. The bridge hands each call to the function
 * registered under the [name] the page gives, with the page's data as a string (JSON by convention).
 */
interface IWebFunction {

    val name: String

    fun handler(webView: IBridgeWebView, data: String, callbackFunction: CallbackFunction)
}
