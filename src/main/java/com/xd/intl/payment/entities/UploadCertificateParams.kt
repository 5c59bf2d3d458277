/*
 * Immutable holder for order, trade, product, role and server identifiers plus the raw callback
 * text; channelType defaults to 2 and paymentType to 0 when omitted.
 */
package com.xd.intl.payment.entities

data class UploadCertificateParams(
    val outTradeNo: String,
    val productId: String,
    val rawCallback: String,
    val tradeNo: String,
    val bankTradeNo: String,
    val orderType: Int,
    val serverId: String,
    val roleId: String,
    val gameExt: String,
    val channelType: Int = 2,
    val paymentType: Int = 0
)
