package com.xd.intl.payment.entities

import java.io.Serializable

/**
 * What the QR pay dialog shows and polls.
 *
 * @param payType     pay channel name: "Alipay", "WeChatPay" or "CloudQuickPay"
 * @param payUrl      QR code content
 * @param pollingTime order status polling interval in seconds, null for the default
 * @param nowTime     server time of the order response (its Date header), epoch ms, 0 if unknown
 * @param timeExpire  order expiry, epoch ms, null for the default
 * @param amount      price shown in the title, in yuan
 */
data class ScanQRCodePayInfo(
    val payType: String,
    val payUrl: String,
    val tradeNo: String,
    val pollingTime: Int?,
    val nowTime: Long,
    val timeExpire: Long?,
    val amount: Double
) : Serializable
