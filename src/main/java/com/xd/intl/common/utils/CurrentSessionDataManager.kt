package com.xd.intl.common.utils

import com.xd.intl.common.bean.XDGRegionInfo

/**
 * State of the current process's session. The region set here is also cached, so an offline
 * getRegionInfo in a later session returns it.
 */
class CurrentSessionDataManager private constructor() {

    @Volatile
    var curSessionRegionInfo: XDGRegionInfo? = null
        private set

    fun setCurrentRegionInfo(regionInfo: XDGRegionInfo) {
        curSessionRegionInfo = regionInfo
        LocalCacheManager.saveRegionInfo(regionInfo)
    }

    companion object {
        private val singleton by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CurrentSessionDataManager() }

        @JvmStatic
        fun getInstance(): CurrentSessionDataManager = singleton
    }
}
