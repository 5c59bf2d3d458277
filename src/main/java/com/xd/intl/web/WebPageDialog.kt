package com.xd.intl.web

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.xd.intl.common.callback.WebActionCallback
import com.xd.intl.common.utils.UIUtils
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.widget.TDSWebView
import com.xd.intl.web.bridge.CallbackFunction
import com.xd.intl.web.bridge.IWebFunction
import com.xd.intl.web.function.TrackWebFunction
import com.xd.intl.web.function.UserStatusFunction
import com.xd.intl.web.kit.BridgeWebChromeClient
import com.xd.intl.web.kit.XDWebChromeClientDelegate
import org.json.JSONObject

/**
 * The SDK's web container: a full-screen dialog holding a TDSWebView. The page reaches the SDK
 * through the JS object "XDBridge": `callHandler(name, data)` runs the IWebFunction registered under
 * that name, and `onAction(action, paramsJson)` reports the page's result and closes the container.
 * Both answer only while the page shown is on the config's web white list.
 * Closing it any other way (close button, back key) reports [ACTION_CLOSE] with no params, so the
 * callback hears exactly one result per opened page.
 */
internal class WebPageDialog(val activity: Activity, val url: String) :
    Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen),
    XDWebChromeClientDelegate {

    var callback: WebActionCallback? = null

    private val webView = TDSWebView(activity)
    private val titleView = TextView(activity)
    private val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
    private val functions: Map<String, IWebFunction> =
        listOf(TrackWebFunction(), UserStatusFunction()).associateBy { it.name }
    private val noAnswer = object : CallbackFunction {}

    init {
        webView.webChromeClient = BridgeWebChromeClient().apply { setDelegate(this@WebPageDialog) }
        webView.addJavascriptInterface(JsBridge(), "XDBridge")

        val padding = UIUtils.dp2px(12f)
        val topBar = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(titleView, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(TextView(activity).apply {
                text = "✕"
                setPadding(padding, 0, 0, 0)
                setOnClickListener { dismiss() }
            })
        }
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(topBar, MATCH_PARENT, WRAP_CONTENT)
            addView(progressBar, MATCH_PARENT, WRAP_CONTENT)
            addView(webView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        setOnDismissListener {
            deliver(ACTION_CLOSE, null)
            webView.destroy()
        }
        webView.loadUrl(url)
    }

    /** Releases a container that was preloaded but never shown. */
    fun discard() {
        webView.destroy()
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressBar.progress = newProgress
        progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        titleView.text = title
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean = false

    private fun deliver(action: Int, params: Map<String, Any?>?) {
        val target = callback ?: return
        callback = null
        target.onAction(action, params)
    }

    /** The page shown has a host on the web white list: an entry, or a subdomain of one. */
    private fun pageOnWhiteList(): Boolean {
        val host = Uri.parse(webView.url ?: "").host
        val whiteList = XDConfigManager.getInstance().getXdConfig()?.webWhiteList.orEmpty()
        if (host != null && whiteList.any { host == it || host.endsWith(".$it") }) return true
        XDLogger.w("Web bridge ignores ${webView.url}, which is not on the web white list")
        return false
    }

    /**
     * Called by the page on the WebView's JS thread, so each call is moved to the main thread.
     */
    private inner class JsBridge {

        /**
         * A failing function is logged rather than thrown, so a page cannot crash the host app.
         */
        @JavascriptInterface
        fun callHandler(name: String?, data: String?) {
            webView.post {
                if (!pageOnWhiteList()) return@post
                val function = functions[name]
                if (function == null) {
                    XDLogger.w("Web bridge has no function named $name")
                    return@post
                }
                runCatching { function.handler(webView, data ?: "", noAnswer) }
                    .onFailure { XDLogger.w("Web bridge function $name failed: ${it.message}") }
            }
        }

        /**
         * The params are a JSON object whose values are passed on as JSON values (true stays a
         * Boolean, strings stay strings); a missing or invalid object gives null params.
         */
        @JavascriptInterface
        fun onAction(action: Int, params: String?) {
            val paramsMap = params?.let { json ->
                runCatching {
                    val jsonObject = JSONObject(json)
                    jsonObject.keys().asSequence().associateWith { key ->
                        jsonObject.get(key).takeIf { it != JSONObject.NULL }
                    }
                }.getOrNull()
            }
            webView.post {
                if (!pageOnWhiteList()) return@post
                deliver(action, paramsMap)
                dismiss()
            }
        }
    }

    companion object {
        /** The action reported when the container closes without a result from the page. */
        const val ACTION_CLOSE = 0
    }
}
