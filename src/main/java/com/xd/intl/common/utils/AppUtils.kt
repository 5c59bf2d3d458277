package com.xd.intl.common.utils

import android.content.Context
import android.content.pm.PackageManager

object AppUtils {

    /**
     * On Android 11+ the package must be listed in the host manifest's <queries> to be seen.
     */
    @JvmStatic
    fun checkApkExist(context: Context?, packageName: String): Boolean {
        if (context == null || packageName.isEmpty()) return false
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
