package com.xd.intl.payment.ui.checkout.model

/**
 * A pay method tile of the checkout dialog.
 *
 * @param channel the pay type name remembered as the user's last choice (LocalCacheManager) and
 *                logged as the trace's pay type and channel
 * @param payType the pay type name PayChannelTypeBean.generateByPayType accepts; a QR variant
 *                pays through the same channel as its app
 */
enum class DisplayType(val channel: String, val payType: String) {
    Alipay("Alipay", "Alipay"),
    AlipayQr("Alipay", "Alipay"),
    WeChatPay("WeChatPay", "WeChatPay"),
    WeChatPayQr("WeChatPay", "WeChatPay"),
    CloudQuickPay("CloudQuickPay", "CloudQuickPay")
}
