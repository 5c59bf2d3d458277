package com.xd.intl.common.utils

import android.app.Activity
import android.content.Context

/**
 * Holds the app context and the distribution channel the game was installed from, as resolved
 * during SDK init (ads channel first, then the TapDB config's).
 */
class XDGBHelper private constructor() {

    private var appContext: Context? = null

    @Volatile
    private var channel: String? = null

    fun onCreate(app: Context) {
        appContext = app.applicationContext
    }

    fun init(activity: Activity, channel: String?) {
        if (appContext == null) {
            appContext = activity.applicationContext
        }
        this.channel = channel
        XDLogger.i("XDGBHelper init, channel: $channel")
    }

    companion object {
        private val singleton by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { XDGBHelper() }

        @JvmStatic
        fun getInstance(): XDGBHelper = singleton
    }
}
