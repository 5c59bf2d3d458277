package com.xd.intl.common.base

/**
 * The SDK-wide error. It is a Throwable so it can travel through Rx streams as well as callbacks.
 * detailDebugMsg carries the server's "detail" text; errorDataMap its "data" object, if any.
 */
open class XDGError @JvmOverloads constructor(
    val code: Int,
    message: String?,
    val detailDebugMsg: String? = null
) : Exception(message) {
    var errorDataMap: Map<String, Any?>? = null
}
