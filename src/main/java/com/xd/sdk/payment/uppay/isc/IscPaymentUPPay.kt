package com.xd.sdk.payment.uppay.isc

import com.tds.common.isc.IscMethod
import com.tds.common.isc.IscService
import com.xd.intl.payment.api.AbsPayTask
import com.xd.sdk.payment.uppay.UnionPayTaskImpl

import kotlin.jvm.JvmStatic

/**
 * Registered by class name in CN payment init; gives the payment module the UnionPay task without
 * a compile-time dependency on this package.
 */
@IscService("XDPaymentUPPay")
object IscPaymentUPPay {

    /**
     * Each call returns a new task.
     */
    @JvmStatic
    @IscMethod("getUPPayTaskImpl")
    fun getUPPayTaskImpl(): AbsPayTask = UnionPayTaskImpl()
}
