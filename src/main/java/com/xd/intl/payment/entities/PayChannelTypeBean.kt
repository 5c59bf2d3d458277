/*
 * Maps a payment type name to a fixed set of channel values.
 */
package com.xd.intl.payment.entities

import kotlin.jvm.JvmStatic

data class PayChannelTypeBean(
    val channelType: Int,
    val channelName: String,
    val subChannelCode: String?,
    val paymentType: Int,
) {
    companion object {
        @JvmStatic
        fun generateByPayType(payType: String):PayChannelTypeBean{
            return when(payType){
                "Alipay" -> {
                    PayChannelTypeBean(13,"Alipay","alipay_qr", 1)
                }
                "WeChatPay" -> {
                    PayChannelTypeBean(13, "WeChatPay", "wx_pub_qr", 1)
                }
                "CloudQuickPay" -> {
                    // Unlike the two QR entries, this one has no sub-channel code and uses a
                    // different channelType and paymentType.
                    PayChannelTypeBean(21, "CloudQuickPay", null, 3)
                }
                else -> {
                    throw IllegalArgumentException("Unknown pay type: $payType")
                }
            }
        }
    }
}
