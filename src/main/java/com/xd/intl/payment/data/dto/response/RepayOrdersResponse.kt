/*
 * Wraps the repay order list; a missing list stays null.
 */
package com.xd.intl.payment.data.dto.response

data class RepayOrdersResponse(val list: List<RepayOrderDto>? = null)
