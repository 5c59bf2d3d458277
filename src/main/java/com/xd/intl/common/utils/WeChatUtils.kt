/*
 * Passes the fixed package name below to AppUtils.checkApkExist and returns its answer.
 */
package com.xd.intl.common.utils

import android.content.Context

object WeChatUtils {

    private const val WECHAT_PACKAGE_NAME = "com.tencent.mm"

    @JvmStatic
    fun isWeChatAppInstalled(context: Context?): Boolean =
        AppUtils.checkApkExist(context, WECHAT_PACKAGE_NAME)
}
