package com.xd.intl.payment.net

import com.xd.intl.payment.entities.OrderStatusData
import com.xd.intl.payment.utils.PaymentApiManager
import io.reactivex.Observable

/**
 * Order status queries of the QR pay dialog; the Retrofit service is com.xd.intl.payment.api.PaymentApi.
 */
object PaymentApi {

    @JvmStatic
    fun queryOrderStatus(tradeNo: String): Observable<OrderStatusData> {
        return PaymentApiManager.queryOrderStatus(tradeNo)
    }
}
