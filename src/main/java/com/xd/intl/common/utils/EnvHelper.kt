package com.xd.intl.common.utils

import android.content.pm.ApplicationInfo

object EnvHelper {

    private const val CONFIG_FILE_NAME = "XDConfig.json"

    /**
     * Java system property that forces the target country or region (e.g. "US"), for testing a
     * region other than the server's.
     */
    private const val TARGET_REGION_PROPERTY = "xd.sdk.targetRegion"

    /**
     * Verbose logs follow the host app's debuggable flag, so release builds keep URLs, ids and
     * tokens out of logcat. Before the app is known, nothing is debuggable.
     */
    @JvmStatic
    fun isLogDebuggable(): Boolean {
        val app = runCatching { LifeUtil.getApp() }.getOrNull() ?: return false
        return (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * The per-game config in the host's assets.
     */
    @JvmStatic
    fun getConfigFileName(): String = CONFIG_FILE_NAME

    /**
     * Null or empty means no override.
     */
    @JvmStatic
    fun getTargetCountryOrRegion(): String? = System.getProperty(TARGET_REGION_PROPERTY)
}
