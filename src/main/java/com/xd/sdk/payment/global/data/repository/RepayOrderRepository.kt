package com.xd.sdk.payment.global.data.repository

import com.xd.sdk.payment.global.model.RepayOrderItem
import io.reactivex.Single

/**
 * Source of the user's repay (refunded or owed) orders, so the repay processor and dialog can be
 * given another source than the server.
 */
interface RepayOrderRepository {
    fun fetchRefundList(): Single<List<RepayOrderItem>>
}
