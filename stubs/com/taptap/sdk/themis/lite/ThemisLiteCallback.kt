// Stand-in for the Themis Lite device-id SDK's callback (outside code, not served by any registry).
package com.taptap.sdk.themis.lite

interface ThemisLiteCallback {
    fun tdidCallback(tdid: String?)

    fun gidDataCallback(gidData: String?)
}
