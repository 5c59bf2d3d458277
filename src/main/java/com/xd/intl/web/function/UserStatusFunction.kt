/*
 * Passes a user status change reported by a web page to the listener registered with the account
 * module. On every call the listener is looked up through the ISC service "XDAccount", before the
 * data is parsed. The parsed status code and message are then handed to that listener.
 */
package com.xd.intl.web.function

import com.tds.common.isc.IscServiceManager
import com.xd.intl.common.callback.XDGUserStatusChangeCallback
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.web.bridge.CallbackFunction
import com.xd.intl.web.bridge.IBridgeWebView
import com.xd.intl.web.bridge.IWebFunction
import org.json.JSONObject

internal class UserStatusFunction : IWebFunction {

    override val name: String
        get() = FUNCTION_NAME

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name $name \n with data: $data ")
        // This lookup runs before parsing, so it happens even when the data is not valid JSON.
        val iscService = IscServiceManager.service("XDAccount")
        val method = iscService.method("getUserStatusChangeCallback")
        val obj = method.call()
        // A null result is allowed and means nothing is delivered; a result of another type fails
        // this cast.
        val userStatusCallback = obj as XDGUserStatusChangeCallback?

        runCatching {
            JSONObject(data)
        }.onSuccess { jsonObject ->
            jsonObject.run {
                // Missing keys fall back to 0 and an empty message, so {"userStatus":2} delivers
                // status 2 with an empty message.
                optInt("userStatus").let { userStatus ->
                    optString("message").let { message ->
                        userStatusCallback?.userStatusChange(
                            userStatus,
                            message
                        )
                    }
                }
            }
        }
    }

    companion object {
        const val FUNCTION_NAME = "registerUserStatusListener"
    }
}
