package com.xd.intl.common.bean

/**
 * The user's region, from the IP lookup, the cache or the device locale.
 */
data class XDGRegionInfo(
    val countryCode: String? = null
)
