package com.xd.intl.common.utils

import android.app.Activity
import android.content.Context

/**
 * Hook for the "GB" analytics helper, which is not bundled: only the distribution channel resolved
 * during SDK init (ads channel first, then the TapDB config's) is logged.
 */
class XDGBHelper private constructor() {

    fun onCreate(app: Context) {
    }

    fun init(activity: Activity, channel: String?) {
        XDLogger.i("XDGBHelper init, channel: $channel")
    }

    companion object {
        private val singleton by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { XDGBHelper() }

        @JvmStatic
        fun getInstance(): XDGBHelper = singleton
    }
}
