/*
 * Checks Google Play payment through XDGPayment and the ISC services against StandInPlayStore and
 * the shared Backend server. setUp initializes the core only once per process, initializes
 * XDGPayment, sets user 10001, and resets the store so it lists one product at 990000 micros (0.99
 * USD). pay and initiate wait out the repeat window, start a payment and wait up to WAIT_MS for
 * its result. Each outcome is then checked on both sides: the server order's status and
 * certificates, and the store's owned, consumed and acknowledged purchases. cancelledOrder gives
 * an order left unpaid, to which a test attaches an owned purchase.
 */
package com.xd.intl.payment

import android.app.Activity
import com.android.billingclient.api.StandInPlayStore
import com.android.billingclient.api.StandInPlayStore.NextPurchase
import com.tds.common.isc.IscServiceManager
import com.xd.intl.common.XDCommonCore
import com.xd.intl.common.bean.XDGAccessToken
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.payment.api.AbsPayTask
import com.xd.intl.payment.api.PaymentParams
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.global.data.repository.BillingRepositoryImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Backend
import testsupport.idleUntil
import testsupport.initSdk

/**
 * Google Play payment as a host runs it (XDGPayment, the ISC services), against the billing
 * stand-in and the backend stand-in. Every test starts from an empty store listing one product.
 */
@RunWith(RobolectricTestRunner::class)
class GooglePlayPaymentTest {

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The core refuses a second init in one process, so it runs only when not yet done.
        if (!XDCommonCore.instance.isInitialized()) assertEquals(true to "", initSdk(activity))
        XDGPayment.init(activity)
        GlobalUserStore.setCurrentUser(XDGUser("10001"), XDGAccessToken("kid"))
        StandInPlayStore.reset()
        StandInPlayStore.addProduct(GEMS, "60 Gems", 990_000L, "USD")
    }

    @Test
    fun initRegistersTheGlobalServiceOutsideCnAndUnionPayInCn() {
        // Outside CN, init registers XDPaymentGlobal, whose features call returns something.
        assertNotNull(IscServiceManager.service("XDPaymentGlobal").method("getPaymentFeatures").call())
        // Init in CN registers the UnionPay service, and that registration stays after the region
        // is restored.
        inRegion("CN") { XDGPayment.init(activity) }
        assertTrue(IscServiceManager.service("XDPaymentUPPay").method("getUPPayTaskImpl").call() is AbsPayTask)
    }

    @Test
    fun unpaidPurchaseScreenCreatesTheOrderAndReportsCancel() {
        // With no next purchase set, the store screen returns unpaid. The server order stays
        // pending and nothing is owned.
        assertEquals(1, pay(GEMS, "game-unpaid").code)
        val order = Backend.server.orders().single { it.get("gameOrderId").asString == "game-unpaid" }
        assertEquals("pending", order.get("status").asString)
        assertTrue(StandInPlayStore.getOwnedPurchases().isEmpty())
    }

    @Test
    fun paidPurchaseUploadsTheCertificateConsumesAndReportsZero() {
        StandInPlayStore.setNextPurchase(NextPurchase.PAY)
        assertEquals(0, pay(GEMS, "game-paid").code)
        val order = Backend.server.orders().single { it.get("gameOrderId").asString == "game-paid" }
        assertEquals("success", order.get("status").asString)
        // The one uploaded certificate's rawCallback is the purchase token, which then has to be
        // consumed, not acknowledged.
        val token = order.getAsJsonArray("certificates").single().asJsonObject.get("rawCallback").asString
        assertTrue(idleUntil(WAIT_MS) { token in StandInPlayStore.getConsumedTokens() })
        assertTrue(StandInPlayStore.getOwnedPurchases().isEmpty())
        assertTrue(StandInPlayStore.getAcknowledgedTokens().isEmpty())
    }

    @Test
    fun queryWithProductIdsReturnsTheStoreDetailsOfKnownProducts() {
        fun query(productIds: List<String>?): Pair<XDGPaymentResult, List<GoogleProductDetails>?> {
            var result: Pair<XDGPaymentResult, List<GoogleProductDetails>?>? = null
            Thread.sleep(DEBOUNCE_MS)
            XDGPayment.queryWithProductIds(productIds, callback { r, d -> result = r to d })
            assertTrue(idleUntil(WAIT_MS) { result != null })
            return result!!
        }
        // Both null and an empty list are refused before the store is asked.
        for (productIds in listOf(null, emptyList<String>())) {
            val (answer, _) = query(productIds)
            assertEquals(-1 to "productIds is null or empty", answer.code to answer.debugMessage)
        }
        // An id the store does not list is dropped, leaving one detail entry.
        val result = query(listOf(GEMS, "example.not.listed"))
        assertEquals(0, result.first.code)
        val details = result.second!!.single()
        assertEquals(GEMS, details.productId)
        assertEquals("60 Gems", details.name)
        assertEquals(990_000L, details.googleOneTimePurchaseOfferDetails!!.priceAmountMicros)
        assertEquals("USD", details.googleOneTimePurchaseOfferDetails!!.priceCurrencyCode)
    }

    @Test
    fun checkIncompleteTransactionUploadsAndConsumesAPaidPurchaseLeftUnprocessed() {
        // An owned purchase tied to an unpaid order's tradeNo is exactly what the
        // incomplete-transaction check uploads and consumes.
        val tradeNo = cancelledOrder(GEMS)
        val lost = StandInPlayStore.addOwnedPurchase(GEMS, tradeNo)
        IscServiceManager.service("XDPaymentGlobal").method("checkIncompleteTransaction4Upload").call()
        assertTrue(idleUntil(WAIT_MS) { lost.purchaseToken in StandInPlayStore.getConsumedTokens() })
        assertEquals("success", Backend.server.order(tradeNo)!!.get("status").asString)
    }

    @Test
    fun itemAlreadyOwnedIsSuppliedFromTheOwnedPurchase() {
        val tradeNo = cancelledOrder(GEMS)
        val lost = StandInPlayStore.addOwnedPurchase(GEMS, tradeNo)
        // Buying the same product while it is owned succeeds with 0 by using the owned purchase,
        // and the older order becomes success.
        assertEquals(0, pay(GEMS, "game-owned").code)
        assertTrue(idleUntil(WAIT_MS) { lost.purchaseToken in StandInPlayStore.getConsumedTokens() })
        assertEquals("success", Backend.server.order(tradeNo)!!.get("status").asString)
    }

    @Test
    fun coreChecksAnswerBeforeAnyOrderIsCreated() {
        val ordersBefore = Backend.server.orders().size
        GlobalUserStore.setCurrentUser(null, null)
        assertEquals(-1, pay(GEMS, "game-no-user").code)
        GlobalUserStore.setCurrentUser(XDGUser("10001"), XDGAccessToken("kid"))
        // Null activity gives -1, a null productId 60020, and CN region 60030 from
        // initiatePayment. None of them may create an order.
        assertEquals(-1, initiate(null, params(GEMS)).code)
        assertEquals(60020, initiate(activity, params(null)).code)
        inRegion("CN") {
            assertEquals(60030, initiate(activity, params(GEMS)).code)
            assertEquals(-1, pay(GEMS, "game-cn").code)
        }
        assertEquals(ordersBefore, Backend.server.orders().size)
    }

    @Test
    fun secondPaymentWhileOneRunsIsRefusedAndTheResultReleasesTheLock() {
        var first: XDGPaymentResult? = null
        Thread.sleep(DEBOUNCE_MS)
        XDGPayment.payWithProduct("game-first", GEMS, "role-1", "server-1", "ext", callback { r, _ -> first = r })
        // The main looper is not idled yet, so the first payment is still running.
        val second = initiate(activity, params(GEMS))
        assertEquals(-1, second.code)
        assertTrue(idleUntil(WAIT_MS) { first != null })
        assertEquals(1, first!!.code)
        // The first result (1, unpaid) releases the lock, so a third payment runs normally.
        assertEquals(1, pay(GEMS, "game-third").code)
    }

    @Test
    fun billingAndServerRefusalsMapToMinusOne() {
        // A product the store does not list fails before any server order is made.
        assertEquals(-1, pay("example.gems.300", "game-not-listed").code)
        assertTrue(Backend.server.orders().none { it.get("gameOrderId").asString == "game-not-listed" })
        StandInPlayStore.addProduct("example.not.on.server", "Unknown", 1_000_000L, "USD")
        // Listed in the store but unknown to the server, the payment fails with the server's
        // unknown productId message.
        val notOnServer = pay("example.not.on.server", "game-not-on-server")
        assertEquals(-1, notOnServer.code)
        assertTrue(notOnServer.debugMessage, notOnServer.debugMessage.contains("unknown productId"))
    }

    @Test
    fun failedCertificateUploadReportsMinusThreeAndKeepsThePurchase() {
        val tradeNo = cancelledOrder(GEMS)
        // With the order set to failure, the certificate upload is refused: -3, and the purchase
        // stays owned and unconsumed.
        Backend.server.setOrderStatus(tradeNo, "failure")
        val lost = StandInPlayStore.addOwnedPurchase(GEMS, tradeNo)
        assertEquals(-3, pay(GEMS, "game-upload-fails").code)
        assertTrue(StandInPlayStore.getOwnedPurchases().any { it.purchaseToken == lost.purchaseToken })
        assertTrue(StandInPlayStore.getConsumedTokens().isEmpty())
    }

    @Test
    fun acknowledgedPurchaseIsNeitherUploadedNorConsumed() {
        val tradeNo = cancelledOrder(GEMS)
        val acknowledged = StandInPlayStore.addOwnedPurchase(GEMS, tradeNo)
        // Two owned purchases share one tradeNo. Only the one not acknowledged first should be
        // uploaded and consumed.
        val unprocessed = StandInPlayStore.addOwnedPurchase(GEMS, tradeNo)
        BillingRepositoryImpl(activity).acknowledgePurchase(acknowledged.purchaseToken).subscribe { _, _ -> }
        assertTrue(idleUntil(WAIT_MS) { acknowledged.purchaseToken in StandInPlayStore.getAcknowledgedTokens() })
        IscServiceManager.service("XDPaymentGlobal").method("checkIncompleteTransaction4Upload").call()
        assertTrue(idleUntil(WAIT_MS) { unprocessed.purchaseToken in StandInPlayStore.getConsumedTokens() })
        assertEquals(listOf(unprocessed.purchaseToken), StandInPlayStore.getConsumedTokens())
        val uploaded = Backend.server.order(tradeNo)!!.getAsJsonArray("certificates").map { it.asJsonObject.get("rawCallback").asString }
        assertEquals(listOf(unprocessed.purchaseToken), uploaded)
    }

    /** Pays through XDGPayment.payWithProduct and waits for the result. */
    private fun pay(productId: String, gameOrderId: String): XDGPaymentResult {
        var result: XDGPaymentResult? = null
        Thread.sleep(DEBOUNCE_MS)
        XDGPayment.payWithProduct(gameOrderId, productId, "role-1", "server-1", "ext", callback { r, _ -> result = r })
        idleUntil(WAIT_MS) { result != null }
        // Int.MIN_VALUE marks a missing callback, so the caller's assertEquals fails showing that
        // code rather than throwing on null.
        return result ?: XDGPaymentResult(Int.MIN_VALUE, "no callback")
    }

    private fun initiate(activity: Activity?, params: PaymentParams): XDGPaymentResult {
        var result: XDGPaymentResult? = null
        Thread.sleep(DEBOUNCE_MS)
        XDGPayment.initiatePayment(activity, params, callback { r, _ -> result = r })
        idleUntil(WAIT_MS) { result != null }
        return result ?: XDGPaymentResult(Int.MIN_VALUE, "no callback")
    }

    /** The trade number of a server order whose purchase screen the user left unpaid. */
    private fun cancelledOrder(productId: String): String {
        // nanoTime keeps the game order id unique, since orders from all tests stay on the shared
        // server.
        val gameOrderId = "game-" + System.nanoTime()
        assertEquals(1, pay(productId, gameOrderId).code)
        // Paid nothing (1), so the order is left open for the owned-purchase tests.
        return Backend.server.orders().single { it.get("gameOrderId").asString == gameOrderId }.get("tradeNo").asString
    }

    private fun params(productId: String?) =
        PaymentParams.newBuilder().setProductId(productId).setRoleId("role-1").setServerId("server-1").build()

    /**
     * The region is changed on the shared config and always restored, even when the block throws.
     */
    private fun inRegion(region: String, block: () -> Unit) {
        val config = XDConfigManager.getInstance().xdConfig
        val before = config.region
        config.region = region
        try {
            block()
        } finally {
            config.region = before
        }
    }

    /**
     * Adapts a lambda to the abstract callback class, typed to whatever data the call reports.
     */
    private fun <T> callback(onResult: (XDGPaymentResult, T?) -> Unit) = object : XDGPaymentCallback<T>() {
        override fun onPaymentCallback(paymentResult: XDGPaymentResult, t: T?) = onResult(paymentResult, t)
    }

    private companion object {
        const val GEMS = "example.gems.60"
        /** XDPaymentCore ignores a repeat of the same method within 500 ms. */
        const val DEBOUNCE_MS = 510L
        /** Generous: the first payment of the JVM loads and instruments many classes. */
        const val WAIT_MS = 30_000L
    }
}
