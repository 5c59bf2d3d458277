package com.xd.intl.common.scheme

/**
 * 跳转结果封装
 */
sealed interface SchemeResult {
    /**
     * 跳转成功
     * @param data 可选的返回数据（如 web 页面的返回值）
     */
    data class Success(val data: Map<String, Any>? = null) : SchemeResult

    /**
     * 跳转失败
     * @param code 错误码
     * @param message 错误信息
     */
    data class Error(val code: Int, val message: String) : SchemeResult
}
