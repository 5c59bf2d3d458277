package com.xd.intl.common.net

/**
 * A failed request as NetworkObserver reports it: the HTTP status (or the error code itself when
 * there was no response), the server's biz code, its message and detail, and its "data" object.
 * The message is errorMsg, so Java reads it with getMessage().
 */
class NetworkError @JvmOverloads constructor(
    val httpCode: Int,
    val bizCode: Int,
    val errorMsg: String?,
    val detailMsg: String? = null,
    val errorDataMap: Map<String, Any?>? = null
) : Exception(errorMsg)
