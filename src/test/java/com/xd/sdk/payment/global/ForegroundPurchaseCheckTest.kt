/*
 * Checks that payment is refused before SDK init, and that when the app comes back to the
 * foreground a purchase left owned for a known order is supplied and consumed. The test first pays
 * before init, then inits and pays once more to get a backend order, whose tradeNo it then gives
 * to an owned purchase. Stopping and restarting the activity sends the app to the background and
 * back; the check that follows consumes the purchase, and the backend marks the order success. It
 * stays one test because the lifecycle hook is tied to the Application of the first init.
 */
package com.xd.sdk.payment.global

import android.app.Activity
import com.android.billingclient.api.StandInPlayStore
import com.xd.intl.common.bean.XDGAccessToken
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.payment.XDGPayment
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.wallet.XDGPaymentResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Backend
import testsupport.idleUntil
import testsupport.initSdk

/**
 * One test only: ProcessLifecycleManager attaches to the Application of the JVM's first SDK init,
 * and Robolectric gives every test method a new Application.
 */
@RunWith(RobolectricTestRunner::class)
class ForegroundPurchaseCheckTest {

    @Test
    fun paymentWaitsForInitThenComingToTheForegroundSuppliesALostPurchase() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        GlobalUserStore.setCurrentUser(XDGUser("10001"), XDGAccessToken("kid"))
        // The user is logged in, so the refusal comes from the init check alone.
        assertEquals("you must init sdk first!", pay(GEMS, "game-before-init").debugMessage)

        // true to "" means this call really did the init.
        assertEquals(true to "", initSdk(activity))
        XDGPayment.init(activity)
        StandInPlayStore.addProduct(GEMS, "60 Gems", 990_000L, "USD")
        val gameOrderId = "game-cancelled"
        // Code 1 answers this purchase, yet the backend has already created the order and its
        // tradeNo.
        assertEquals(1, pay(GEMS, gameOrderId).code)
        val tradeNo = Backend.server.orders().single { it.get("gameOrderId").asString == gameOrderId }.get("tradeNo").asString
        // The tradeNo links the owned purchase to that server order.
        val lost = StandInPlayStore.addOwnedPurchase(GEMS, tradeNo)

        controller.pause().stop()
        controller.start().resume()
        // Up to 30 s for the foreground check to consume the purchase.
        assertTrue(idleUntil(30_000) { lost.purchaseToken in StandInPlayStore.getConsumedTokens() })
        assertEquals("success", Backend.server.order(tradeNo)!!.get("status").asString)
    }

    private fun pay(productId: String, gameOrderId: String): XDGPaymentResult {
        var result: XDGPaymentResult? = null
        // Needed because the test calls payWithProduct twice.
        Thread.sleep(510) // XDPaymentCore ignores a repeat of the same method within 500 ms
        XDGPayment.payWithProduct(gameOrderId, productId, "role-1", "server-1", "ext", object : XDGPaymentCallback<Any>() {
            override fun onPaymentCallback(paymentResult: XDGPaymentResult, t: Any?) {
                result = paymentResult
            }
        })
        idleUntil(30_000) { result != null }
        // With no callback, returns code Int.MIN_VALUE and "no callback", so the caller's
        // assertion fails on a mismatch instead of throwing.
        return result ?: XDGPaymentResult(Int.MIN_VALUE, "no callback")
    }

    private companion object {
        const val GEMS = "example.gems.60"
    }
}
