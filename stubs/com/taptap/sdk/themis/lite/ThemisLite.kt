// Stand-in for the Themis Lite device-id SDK (outside code, not served by any registry): hands out
// one random tdid per process, at once, through the callback. Only the member the SDK calls.
package com.taptap.sdk.themis.lite

import java.util.UUID

object ThemisLite {

    private val tdid: String by lazy { UUID.randomUUID().toString().replace("-", "") }

    @Suppress("FunctionName", "UNUSED_PARAMETER")
    fun InitThemis_v3(trackingClientId: String?, callBack: ThemisLiteCallback, oaidKey: String, timeout: Long) {
        callBack.tdidCallback(tdid)
    }
}
