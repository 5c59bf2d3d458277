package com.xd.intl.common

import com.xd.intl.common.bean.XDGRegionInfo

/**
 * Body of the IP area lookup (IpApiService.getAreaInformation).
 */
data class IpAreaResponse(
    val countryCode: String? = null
) {
    fun mapToRegionInfo(): XDGRegionInfo = XDGRegionInfo(countryCode)
}
