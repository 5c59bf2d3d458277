package com.xd.intl.payment.ui.checkout.model

import android.app.Activity
import com.xd.intl.common.entities.PaymentMethodConfig
import com.xd.intl.common.utils.AppUtils
import com.xd.intl.common.utils.WeChatUtils
import com.xd.intl.payment.R
import com.xd.intl.payment.utils.AlipayApiHelper

/**
 * The checkout tile of a server-configured pay method. When the channel's app is not installed
 * the tile pays by QR code instead. The config's name, when set, replaces the default label.
 *
 * @throws IllegalArgumentException for a pay type the checkout does not support
 */
fun PaymentMethodConfig.map2DisplayInfo(activity: Activity): PaymentMethodDisplayInfo {
    val info = when (payType) {
        "Alipay" -> if (AlipayApiHelper.isAlipayInstalledNative(activity)) {
            PaymentMethodDisplayInfo("支付宝", R.drawable.icon_alipay, DisplayType.Alipay)
        } else {
            PaymentMethodDisplayInfo("支付宝扫码", R.drawable.icon_alipay_scan, DisplayType.AlipayQr, true)
        }

        "WeChatPay" -> if (WeChatUtils.isWeChatAppInstalled(activity)) {
            PaymentMethodDisplayInfo("微信支付", R.drawable.icon_wxpay, DisplayType.WeChatPay)
        } else {
            PaymentMethodDisplayInfo("微信扫码", R.drawable.icon_wechat_scan, DisplayType.WeChatPayQr, true)
        }

        "CloudQuickPay" -> PaymentMethodDisplayInfo(
            "云闪付",
            R.drawable.icon_union_pay,
            DisplayType.CloudQuickPay,
            !AppUtils.checkApkExist(activity, "com.unionpay")
        )

        else -> throw IllegalArgumentException("Unsupported pay type: $payType")
    }
    return info.copy(displayName = name?.takeIf { it.isNotEmpty() } ?: info.displayName, isRecommend = isRecommend)
}
