package com.xd.intl.payment.utils

import android.content.Context
import com.alipay.sdk.app.EnvUtils
import com.xd.intl.common.utils.AppUtils
import com.xd.intl.common.utils.XDLogger

object AlipayApiHelper {

    private const val ALIPAY_PACKAGE_NAME = "com.eg.android.AlipayGphone"

    @JvmStatic
    fun isAlipayInstalledNative(context: Context?): Boolean {
        return AppUtils.checkApkExist(context, ALIPAY_PACKAGE_NAME)
    }

    /**
     * Probes for the Alipay SDK class, so a build without the SDK falls back to web pay instead of
     * failing in AlipayTaskImpl.
     */
    @JvmStatic
    fun isAlipayEnable(): Boolean {
        return try {
            Class.forName("com.alipay.sdk.app.PayTask")
            true
        } catch (e: Throwable) {
            XDLogger.w("check alipay env error: $e")
            false
        }
    }

    /**
     * Must run before the pay page opens; the Alipay SDK reads the environment when it pays.
     */
    @JvmStatic
    fun setEnv(isSandbox: Boolean) {
        EnvUtils.setEnv(if (isSandbox) EnvUtils.EnvEnum.SANDBOX else EnvUtils.EnvEnum.ONLINE)
    }
}
