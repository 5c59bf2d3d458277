package com.xd.intl.common.tracker.aliyun

import android.app.Activity
import android.os.Build
import com.xd.intl.common.utils.DeviceUtils
import com.xd.intl.common.utils.GUIDHelper
import com.xd.intl.common.utils.XDLogger

/**
 * Cloud log events. No log service is bundled, so each event is written to the SDK log, with the
 * device properties fixed once the agreement allows reading them.
 */
object CloudLogHelper {

    @Volatile
    private var deviceProperties: Map<String, String> = emptyMap()

    @JvmStatic
    fun init(activity: Activity) {
        XDLogger.i("cloud log init: ${activity.packageName}")
    }

    @JvmStatic
    fun initImmutableDeviceProperties() {
        deviceProperties = mapOf(
            "guid" to GUIDHelper.getGUID().orEmpty(),
            "os_version" to DeviceUtils.getOSVersion(),
            "brand" to DeviceUtils.getDeviceName(),
            "model" to (Build.MODEL ?: "")
        )
    }

    @JvmStatic
    fun logEvent(props: CloudLogProperties) {
        XDLogger.d("cloud log: $props $deviceProperties")
    }
}
