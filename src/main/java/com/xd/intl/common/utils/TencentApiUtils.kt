package com.xd.intl.common.utils

/**
 * Consent state for the Tencent (WeChat) SDK: it may only be used once the user has agreed to
 * the privacy agreement.
 */
object TencentApiUtils {

    @Volatile
    private var isPermissionGranted = false

    @JvmStatic
    fun setIsPermissionGranted(granted: Boolean) {
        isPermissionGranted = granted
    }
}
