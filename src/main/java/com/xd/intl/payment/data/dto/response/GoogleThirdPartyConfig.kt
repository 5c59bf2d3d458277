package com.xd.intl.payment.data.dto.response

/**
 * Result of the Google third-party payment check: a non-empty url means the payment is made on
 * that web page instead of through Google Play.
 */
data class GoogleThirdPartyConfig(val url: String? = null)
