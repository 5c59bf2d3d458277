package com.xd.intl.common.utils

/**
 * Consent for the Tencent (WeChat) SDK, which may only be used once the user has agreed to the
 * privacy agreement. No Tencent SDK wrapper in this build reads the consent, so it is not kept.
 */
object TencentApiUtils {

    @JvmStatic
    fun setIsPermissionGranted(granted: Boolean) {
    }
}
