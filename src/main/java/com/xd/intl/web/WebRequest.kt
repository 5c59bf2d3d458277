package com.xd.intl.web

import com.xd.intl.common.callback.WebActionCallback
import com.xd.intl.web.bean.WebParams

/**
 * Opens pages in the SDK's web container (WebPageDialog), whose page results reach the
 * WebActionCallback: the page's own `XDBridge.onAction(action, paramsJson)`, or
 * WebPageDialog.ACTION_CLOSE (0) with null params when the user closes it.
 */
object WebRequest {

    /**
     * A container whose page is loading but which is not shown yet. Only the latest preload is
     * kept; an earlier one is released.
     */
    private var preloaded: WebPageDialog? = null

    /**
     * Shows the preloaded container when it holds the same URL for the same activity, so the page
     * is not loaded again; otherwise opens a new one.
     */
    @JvmStatic
    fun openWebPage(params: WebParams, callback: WebActionCallback?) {
        val dialog = preloaded?.takeIf { it.url == params.url && it.activity == params.activity }
            ?.also { preloaded = null }
            ?: WebPageDialog(params.activity, params.url)
        dialog.callback = callback
        dialog.show()
    }

    @JvmStatic
    fun preloadWebPage(params: WebParams) {
        preloaded?.discard()
        preloaded = WebPageDialog(params.activity, params.url)
    }
}
