package com.xd.intl.common.utils

import com.xd.intl.common.bean.XDGRegionInfo

/**
 * State of the current process's session. The region set here is not cached: init sets a locale
 * placeholder first, which must not replace an IP answer cached by an earlier session.
 */
class CurrentSessionDataManager private constructor() {

    @Volatile
    var curSessionRegionInfo: XDGRegionInfo? = null
        private set

    fun setCurrentRegionInfo(regionInfo: XDGRegionInfo) {
        curSessionRegionInfo = regionInfo
    }

    companion object {
        private val singleton by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CurrentSessionDataManager() }

        @JvmStatic
        fun getInstance(): CurrentSessionDataManager = singleton
    }
}
