package com.xd.intl.common.scheme

import android.app.Activity
import android.net.Uri

/**
 * 跳转处理器接口
 *
 * 各模块可注册自己的 SchemeHandler 来处理特定路径
 */
interface SchemeHandler {
    /**
     * 判断是否应该由当前处理器处理此 URI
     *
     * @param uri 目标跳转地址
     * @return true 表示该处理器可以处理此 URI
     */
    fun canHandle(uri: Uri): Boolean

    /**
     * 执行跳转
     *
     * @param activity 当前 Activity
     * @param uri 目标跳转地址
     * @return 跳转结果
     */
    fun handle(activity: Activity, uri: Uri): SchemeResult
}
