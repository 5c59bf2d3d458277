/*
 * Reads app, screen, CPU, memory and OS facts from the PackageManager, display metrics,
 * ActivityManager and Build. Lookups that can throw run in runCatching; the version code falls
 * back to 0 instead of "".
 */
package com.xd.intl.common.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

/**
 * Device facts for the report page. Each result is non-null: an unreadable fact is "".
 */
object DeviceUtils {

    @JvmStatic
    fun getPackageVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: ""

    @JvmStatic
    fun getPackageVersionCode(context: Context): Long = runCatching {
        // PackageInfoCompat gives a Long version code on every API level.
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }.getOrDefault(0L)

    /**
     * Width x height in pixels, e.g. "1080x2400".
     */
    @JvmStatic
    fun getScreenResolution(context: Context): String {
        val metrics = context.resources.displayMetrics
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    /**
     * This is the first supported ABI, e.g. "arm64-v8a". Build.HARDWARE is used only when that
     * list is empty.
     */
    @JvmStatic
    fun getCpuInfo(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: Build.HARDWARE ?: ""

    /**
     * Total memory in MB, e.g. "3891".
     */
    @JvmStatic
    fun getTotalRAM(): String = runCatching {
        val activityManager = LifeUtil.getApp().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        // totalMem is in bytes and is divided by 1048576, dropping the fraction: 4080218112 gives
        // "3891".
        activityManager.getMemoryInfo(memoryInfo)
        (memoryInfo.totalMem / (1024 * 1024)).toString()
    }.getOrNull() ?: ""

    @JvmStatic
    fun getOSVersion(): String = Build.VERSION.RELEASE ?: ""

    @JvmStatic
    fun getDeviceName(): String = Build.BRAND ?: ""
}
