package com.xd.intl.common.utils

import android.content.res.Resources

/**
 * Sizes from the system display metrics, so no Context is needed.
 */
object UIUtils {

    @JvmStatic
    fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
