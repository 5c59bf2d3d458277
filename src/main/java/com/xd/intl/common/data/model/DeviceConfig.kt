package com.xd.intl.common.data.model

/**
 * pushType names the channel ("ALI" or "FIREBASE"), pushToken is that channel's device token.
 */
data class DeviceConfig(
    val pushType: String,
    val pushToken: String
)
