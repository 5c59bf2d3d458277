package com.xd.intl.common.utils

import android.app.Activity

object ActivityUtils {

    /**
     * Null, finishing and destroyed activities are all not alive.
     */
    @JvmStatic
    fun isActivityNotAlive(activity: Activity?): Boolean =
        activity == null || activity.isFinishing || activity.isDestroyed

    @JvmStatic
    fun isActivityAlive(activity: Activity?): Boolean = !isActivityNotAlive(activity)
}
