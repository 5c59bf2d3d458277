/*
 * Handles a web bridge call that reports an analytics event. The page sends a JSON string, and the
 * handler reads an event name and an optional map of properties from it. Both are then passed to
 * XDGSDK.trackEvent.
 */
package com.xd.intl.web.function

import com.xd.intl.common.XDGSDK
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.web.bridge.CallbackFunction
import com.xd.intl.web.bridge.IBridgeWebView
import com.xd.intl.web.bridge.IWebFunction
import org.json.JSONObject

internal class TrackWebFunction : IWebFunction {

    override val name: String
        get() = "trackEvent"

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name $name \n with data: $data ")
        // runCatching swallows malformed JSON with no onFailure branch, so such a call only
        // produces the log line above.
        runCatching {
            JSONObject(data)
        }.onSuccess { jsonObject ->
            jsonObject.run {
                // optString yields an empty value for a missing key, so a missing name and a blank
                // name both take the warning branch.
                optString("trackEvent").takeIf { it.isNotEmpty() }?.let { eventName ->
                    val eventsMap = HashMap<String, Any>()
                    optJSONObject("eventsMap")?.let { ev ->
                        ev.keys()?.forEach {
                            // Values are stored as the JSONObject holds them, so {"level":3} puts
                            // 3 under "level" and nested objects stay JSON types.
                            eventsMap[it] = ev.get(it)
                        }
                    }

                    XDGSDK.trackEvent(eventName, eventsMap)
                } ?: run {
                    XDLogger.w("trackEvent eventName is empty")
                }
            }
        }
    }
}
