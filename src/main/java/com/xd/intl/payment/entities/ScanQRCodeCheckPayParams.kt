package com.xd.intl.payment.entities

/**
 * Body of POST /trade/v1/client/createOrder for a QR-code order.
 */
data class ScanQRCodeCheckPayParams(
    val xdRoleId: String?,
    val xdServerId: String?,
    val channelType: Int,
    val currency: String,
    val country: Int,
    val gameOrderId: String?,
    val paymentType: Int,
    val productId: String?,
    val gameExt: String?,
    val xdUid: String,
    val platformId: String,
    val eventSessionId: String,
    val price: String?,
    val priceMicros: String,
    val subChannelCode: String?
)
