package com.xd.intl.common.utils

object StringUtils {

    /**
     * Null, blank or non-numeric text gives 0.
     */
    @JvmStatic
    fun toDouble(s: String?): Double = s?.trim()?.toDoubleOrNull() ?: 0.0

    @JvmStatic
    fun toInt(s: String?): Int = s?.trim()?.toIntOrNull() ?: 0
}
