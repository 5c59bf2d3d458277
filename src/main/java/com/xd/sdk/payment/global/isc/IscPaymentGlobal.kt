/*
 * Registers billing entry points under the service name XDPaymentGlobal, so other modules reach
 * them by their annotated names; each one delegates to BillingPaymentManager or builds a features
 * object.
 */
package com.xd.sdk.payment.global.isc

import com.tds.common.isc.IscMethod
import com.tds.common.isc.IscService
import com.xd.intl.payment.api.IPaymentFeatures
import com.xd.sdk.payment.global.BillingPaymentFeaturesImpl
import com.xd.sdk.payment.global.BillingPaymentManager

import kotlin.jvm.JvmStatic

@IscService("XDPaymentGlobal")
object IscPaymentGlobal {

    @JvmStatic
    @IscMethod("init")
    fun init() {
        BillingPaymentManager.init()
    }

    /**
     * Builds a new BillingPaymentFeaturesImpl on every call, and no instance is cached here.
     */
    @JvmStatic
    @IscMethod("getPaymentFeatures")
    internal fun getPaymentFeatures(): IPaymentFeatures = BillingPaymentFeaturesImpl()

    @JvmStatic
    @IscMethod("checkIncompleteTransaction4Upload")
    fun checkPendingPurchases() {
        BillingPaymentManager.checkPendingPurchase()
    }
}
