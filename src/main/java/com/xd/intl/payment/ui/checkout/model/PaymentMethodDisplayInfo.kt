package com.xd.intl.payment.ui.checkout.model

import androidx.annotation.DrawableRes

/**
 * One pay method tile; useQrCode sends the payment through the QR flow instead of the channel's app.
 */
data class PaymentMethodDisplayInfo(
    val displayName: String,
    @DrawableRes val icon: Int,
    val displayType: DisplayType,
    val useQrCode: Boolean = false,
    val isRecommend: Boolean = false
)
