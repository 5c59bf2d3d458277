/*
 * Turns Play Billing response codes into typed exceptions so callers can catch or match one
 * specific failure. Each subclass fixes its code to one BillingResponseCode constant and carries
 * the debug text. The companion's from functions pick the subclass, and any code not listed falls
 * into Unknown, which keeps the raw number. The exception message always embeds both the code and
 * the text.
 */
package com.xd.sdk.payment.global.model

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult

/**
 * 表示应用内订单购买相关的异常
 *
 * @param responseCode 响应码
 * @param debugMessage 错误描述信息
 */
sealed class BillingException private constructor(
    /**
     * 返回码，参考[BillingResponseCode]
     */
    val responseCode: Int,
    /**
     * 错误描述信息
     */
    val debugMessage: String,
) : Exception("Billing Error, code=$responseCode, msg=$debugMessage") {

    /**
     * 功能不支持
     */
    class FeatureNotSupported(debugMessage: String = "") : BillingException(
        BillingResponseCode.FEATURE_NOT_SUPPORTED,
        debugMessage
    )

    /**
     * 服务已断开连接
     */
    class ServiceDisconnected(debugMessage: String = "") : BillingException(
        BillingResponseCode.SERVICE_DISCONNECTED,
        debugMessage
    )

    /**
     * 用户取消购买
     */
    class UserCanceled(debugMessage: String = "") : BillingException(
        BillingResponseCode.USER_CANCELED,
        debugMessage
    )

    /**
     * 服务暂时不可用
     */
    class ServiceUnavailable(debugMessage: String = "") : BillingException(
        BillingResponseCode.SERVICE_UNAVAILABLE,
        debugMessage
    )

    /**
     * 当前账号不可购买
     */
    class BillingUnavailable(debugMessage: String = "") : BillingException(
        BillingResponseCode.BILLING_UNAVAILABLE,
        debugMessage
    )

    /**
     * 商品不可用
     */
    class ItemUnavailable(debugMessage: String = "") : BillingException(
        BillingResponseCode.ITEM_UNAVAILABLE,
        debugMessage
    )

    /**
     * 开发者错误
     */
    class DeveloperError(debugMessage: String = "") : BillingException(
        BillingResponseCode.DEVELOPER_ERROR,
        debugMessage
    )

    /**
     * 未知原因错误
     */
    class Error(debugMessage: String = "") : BillingException(
        BillingResponseCode.ERROR,
        debugMessage
    )

    /**
     * 商品已购货未消耗
     */
    class ItemAlreadyOwned(debugMessage: String = "") : BillingException(
        BillingResponseCode.ITEM_ALREADY_OWNED,
        debugMessage
    )

    /**
     * 商品未订购
     */
    class ItemNotOwned(debugMessage: String = "") : BillingException(
        BillingResponseCode.ITEM_NOT_OWNED,
        debugMessage
    )

    /**
     * 网络连接错误
     */
    class NetworkError(debugMessage: String = "") : BillingException(
        BillingResponseCode.NETWORK_ERROR,
        debugMessage
    )

    /**
     * 其他未知异常，[responseCode]为实际的返回码
     */
    class Unknown(
        responseCode: Int,
        debugMessage: String = "",
    ) : BillingException(responseCode, debugMessage)

    /**
     * Factory entry points. Both overloads give the same subclass for the same code, so results
     * built from a BillingResult and from raw values agree.
     */
    companion object {
        // Unpacks the result's code and debug message and defers to the Int overload.
        fun from(billingResult: BillingResult): BillingException {
            return from(billingResult.responseCode, billingResult.debugMessage)
        }

        // Maps a raw response code to its subclass. For example, a code equal to
        // ITEM_ALREADY_OWNED yields ItemAlreadyOwned with the given message. Any code not listed,
        // OK included, yields Unknown with that code kept, so this never returns null.
        fun from(responseCode: Int, debugMessage: String): BillingException {
            // The constants are distinct Ints, so at most one branch matches and the order of the
            // branches does not change the result.
            return when (responseCode) {
                BillingResponseCode.FEATURE_NOT_SUPPORTED -> FeatureNotSupported(debugMessage)
                BillingResponseCode.SERVICE_DISCONNECTED -> ServiceDisconnected(debugMessage)
                BillingResponseCode.USER_CANCELED -> UserCanceled(debugMessage)
                BillingResponseCode.SERVICE_UNAVAILABLE -> ServiceUnavailable(debugMessage)
                BillingResponseCode.BILLING_UNAVAILABLE -> BillingUnavailable(debugMessage)
                BillingResponseCode.ITEM_UNAVAILABLE -> ItemUnavailable(debugMessage)
                BillingResponseCode.DEVELOPER_ERROR -> DeveloperError(debugMessage)
                // Error here is the nested subclass, not kotlin.Error, because the nested name
                // shadows it inside this class.
                BillingResponseCode.ERROR -> Error(debugMessage)
                BillingResponseCode.ITEM_ALREADY_OWNED -> ItemAlreadyOwned(debugMessage)
                BillingResponseCode.ITEM_NOT_OWNED -> ItemNotOwned(debugMessage)
                BillingResponseCode.NETWORK_ERROR -> NetworkError(debugMessage)
                else -> Unknown(responseCode, debugMessage)
            }
        }
    }
}
