package com.xd.intl.common.entities

/**
 * Text of the "request blocked" dialog, bound from the "data" object of a 40040 error body.
 */
data class NetBlockTips(
    val title: String? = null,
    val content: String? = null,
    val positiveButton: String? = null
)
