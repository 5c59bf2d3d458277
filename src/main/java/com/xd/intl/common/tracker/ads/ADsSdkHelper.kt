package com.xd.intl.common.tracker.ads

import android.app.Activity
import com.xd.intl.common.entities.ADsPurchaseBean
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.utils.XDLogger

/**
 * Plain stand-in for the CN ads-attribution SDK, which no registry serves: there is no ads channel
 * or click id, and purchases are only logged.
 */
object ADsSdkHelper {

    @JvmStatic
    fun getChannelName(activity: Activity): String? = null

    @JvmStatic
    fun initADsSDK(activity: Activity, tdid: String?) {
        XDLogger.i("ads SDK init, tdid: $tdid")
    }

    @JvmStatic
    fun getClickId(activity: Activity): String? = null

    @JvmStatic
    fun logPurchaseEvent(bean: ADsPurchaseBean) {
        XDLogger.i("ads purchase event: ${GsonUtils.obj2Json(bean)}")
    }
}
