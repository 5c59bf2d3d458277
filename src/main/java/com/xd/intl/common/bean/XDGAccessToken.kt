package com.xd.intl.common.bean

/**
 * The logged-in user's token; kid is what pages receive as access_token.
 */
data class XDGAccessToken(
    val kid: String
)
