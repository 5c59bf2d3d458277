package com.xd.intl.common.data.model

/**
 * Request body of CommonApiManager.updateDevicePreferences.
 */
data class DevicePreferencesConfig(
    val deviceConfig: DeviceConfig
)
