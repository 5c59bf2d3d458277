package com.xd.intl.common.bean

/**
 * The logged-in XD account as GlobalUserStore holds it.
 */
data class XDGUser(
    val id: String
)
