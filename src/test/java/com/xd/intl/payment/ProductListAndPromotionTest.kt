/*
 * Exercises the payment module's server product list and its promotion (promo-code) purchase paths
 * under Robolectric, against StandInPlayStore and the test Backend. setUp resets the store, builds
 * a fresh activity, inits the SDK and payment, logs a user in, then waits past the 500 ms repeat
 * window. Each test calls a public XDGPayment method and reads its callback through Answer and
 * await. A second call of the same method within one test sleeps 600 ms first, or the SDK drops
 * it. Checks cover the callback's code, message and data, the store's owned and consumed tokens,
 * and the last order the backend recorded.
 */
package com.xd.intl.payment

import android.app.Activity
import android.widget.TextView
import com.android.billingclient.api.StandInPlayStore
import com.xd.intl.common.XDCommonCore
import com.xd.intl.common.bean.XDGAccessToken
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.payment.api.PaymentParams
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.ProductSkuInfo
import com.xd.intl.payment.entities.XDGPendingPurchase
import com.xd.intl.payment.ui.PromotionExchangeDialog
import com.xd.intl.payment.wallet.XDGPaymentResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Backend
import testsupport.idleUntil
import testsupport.initSdk

/** Jobs 12 and 13: the server product list, and promotion purchases (query, restore, exchange). */
@RunWith(RobolectricTestRunner::class)
class ProductListAndPromotionTest {

    /**
     * A new activity is built for every test; setUp hands it to XDGPayment.init and the tests pass
     * it to restorePurchase.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Clears products, owned purchases and consumed tokens left by an earlier test, so a test
        // sees only what it adds.
        StandInPlayStore.reset()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        initSdk(activity) // once per JVM; a repeat only answers "sdk has been initialized"
        // Confirms the core is initialized even on a repeat call, when initSdk does not init
        // again.
        assertTrue(XDCommonCore.instance.isInitialized())
        XDGPayment.init(activity)
        // restorePurchase rejects a null user with "user is null, please login first!", so every
        // test starts logged in.
        GlobalUserStore.setCurrentUser(XDGUser("10001"), XDGAccessToken("kid-1"))
        Thread.sleep(600) // CheckClickHelper drops a repeat of the same call within 500 ms, across tests too
    }

    /**
     * Holds the first-hand callback values; result stays null until the SDK answers, and data is
     * read only after that.
     */
    private class Answer<T> : XDGPaymentCallback<T>() {
        var result: XDGPaymentResult? = null
        var data: T? = null
        override fun onPaymentCallback(paymentResult: XDGPaymentResult, t: T?) {
            result = paymentResult
            data = t
        }
    }

    /**
     * Waits until the callback has set result; if idleUntil gives up first, the !! throws and
     * fails the test.
     */
    private fun <T> await(answer: Answer<T>): XDGPaymentResult {
        idleUntil { answer.result != null }
        return answer.result!!
    }

    @Test
    fun queryProductListGivesTheServerSkusOrTheFailureText() {
        val list = Answer<List<ProductSkuInfo>>()
        // Asks for three ids, one unknown to the server: only the two known SKUs come back, in the
        // order they were asked for.
        XDGPayment.queryProductList(listOf("example.gems.300", "no.such.product", "example.gems.60"), list)
        assertEquals(0, await(list).code)
        assertEquals(listOf("300 Gems 30.00 CNY", "60 Gems 6.00 CNY"),
            list.data!!.map { "${it.productSkuName} ${it.salePrice} ${it.currency}" })

        Thread.sleep(600)
        val failed = Answer<List<ProductSkuInfo>>()
        // An empty id list fails on the server with "skus is required"; the callback gets code -1,
        // the failure prefix and null data.
        XDGPayment.queryProductList(emptyList(), failed)
        val result = await(failed)
        assertEquals(-1, result.code)
        assertTrue(result.debugMessage, result.debugMessage.startsWith("获取商品列表失败: ") && result.debugMessage.contains("skus is required"))
        assertEquals(null, failed.data)
    }

    @Test
    fun queryRestoredPurchasesListsOnlyPromotionPurchases() {
        val none = Answer<List<XDGPendingPurchase>>()
        // With nothing owned the answer is success with an empty list, not null.
        XDGPayment.queryRestoredPurchases(none)
        assertEquals(0, await(none).code)
        assertEquals(emptyList<XDGPendingPurchase>(), none.data)

        Thread.sleep(600)
        // A normal owned purchase and a promo-code purchase are both held; only the promo one is
        // listed, as its token and product id.
        StandInPlayStore.addOwnedPurchase("example.gems.300", "T1")
        val promo = StandInPlayStore.addPromoCodePurchase("example.gems.60")
        val some = Answer<List<XDGPendingPurchase>>()
        XDGPayment.queryRestoredPurchases(some)
        assertEquals(0, await(some).code)
        assertEquals(listOf(XDGPendingPurchase(promo.purchaseToken, "example.gems.60")), some.data)
    }

    @Test
    fun restorePurchaseUploadsThePromotionPurchaseAndConsumesIt() {
        val promo = StandInPlayStore.addPromoCodePurchase("example.gems.60")
        val answer = Answer<Any>()
        // The pending token ties the upload to the held promo purchase; game order id, role and
        // server go into the backend order.
        XDGPayment.restorePurchase(activity, PaymentParams.newBuilder().setGameOrderId("G-1")
            .setProductId("example.gems.60").setRoleId("r1").setServerId("s1")
            .setPendingPurchaseToken(promo.purchaseToken).build(), answer)
        // Code and message are joined so one assertion shows both.
        assertEquals("0 上传凭证成功", await(answer).let { "${it.code} ${it.debugMessage}" })
        // Consuming happens after the callback, so it is awaited separately.
        assertTrue(idleUntil { StandInPlayStore.getConsumedTokens() == listOf(promo.purchaseToken) })
        val order = Backend.server.orders().last()
        assertEquals("example.gems.60 G-1 success", listOf("productId", "gameOrderId", "status").joinToString(" ") { order.get(it).asString })
        // The order carries one certificate, whose rawCallback is the promo purchase token.
        assertEquals(promo.purchaseToken, order.getAsJsonArray("certificates").single().asJsonObject.get("rawCallback").asString)
    }

    @Test
    fun restorePurchaseChecksAnswerInOrder() {
        // These params pass every check, so each call below fails only on the one input it
        // changes.
        val params = PaymentParams.newBuilder().setProductId("example.gems.60").setPendingPurchaseToken("t").build()
        val answers = mutableListOf<String>()
        // Reads answer.result right after the call, so these refusals must answer synchronously; a
        // missing answer shows as "null null". The sleep keeps the next call out of the repeat
        // window.
        fun restore(core: AbsPaymentLib, activity: Activity?, params: PaymentParams?) {
            val answer = Answer<Any>()
            core.restorePurchase(activity, params, answer)
            answers += answer.result.let { "${it?.code} ${it?.debugMessage}" }
            Thread.sleep(600)
        }
        val core = AbsPaymentLib.getInstance()
        restore(core, null, params)
        restore(core, activity, null)
        restore(core, activity, PaymentParams.newBuilder().setProductId("").build())
        // A new XDPaymentCore has never had init, so it fails the init check while the shared
        // instance passes it.
        restore(XDPaymentCore(), activity, params) // a host that never called XDGPayment.init
        // The region is CN only for one call; finally puts GLOBAL back even if restorePurchase
        // throws, so later tests are unaffected.
        val config = XDConfigManager.getInstance().xdConfig
        config.region = "CN"
        try {
            restore(core, activity, params)
        } finally {
            config.region = "GLOBAL"
        }
        // Logging out comes last; setUp logs the user in again before the next test.
        GlobalUserStore.setCurrentUser(null, null)
        restore(core, activity, params)
        // Six answers in the order the cases were run, one refusal each.
        assertEquals(listOf(
            "-1 invalid params: activity is null",
            "-1 invalid params: paymentParams is null",
            "-1 invalid params: productId is null or empty.",
            "-1 you must init sdk first!",
            "-1 your regionType is CN, restore Google Purchase is not support.",
            "-1 user is null, please login first!"), answers)
    }

    /** A held promotion purchase of the product being bought: PromotionExchangeDialog asks first. */
    @Test
    fun payingForAHeldPromotionPurchaseAsksInPromotionExchangeDialog() {
        // The SKU must exist in the store for payWithProduct; 990_000 micros is 0.99 USD.
        StandInPlayStore.addProduct("example.gems.60", "60 Gems", 990_000L, "USD")
        val promo = StandInPlayStore.addPromoCodePurchase("example.gems.60")
        // Starts a purchase of the held product, waits for PromotionExchangeDialog, presses the
        // given button and returns the answer.
        fun pay(button: Int): XDGPaymentResult {
            val answer = Answer<Any>()
            XDGPayment.payWithProduct("G-2", "example.gems.60", "r1", "s1", null, answer)
            assertTrue(idleUntil { dialog() != null })
            dialog()!!.view!!.findViewById<TextView>(button).performClick()
            return await(answer)
        }
        // Cancel answers code 1 and leaves the promo purchase owned and unconsumed.
        assertEquals(1, pay(R.id.tv_cancel_button).code)
        assertEquals(listOf(promo), StandInPlayStore.getOwnedPurchases())

        Thread.sleep(600)
        // Confirm uses the held promo purchase: it is consumed, and order G-2 is recorded as
        // success.
        assertEquals(0, pay(R.id.tv_confirm_button).code)
        assertTrue(idleUntil { StandInPlayStore.getConsumedTokens() == listOf(promo.purchaseToken) })
        val order = Backend.server.orders().last()
        assertEquals("example.gems.60 G-2 success", listOf("productId", "gameOrderId", "status").joinToString(" ") { order.get(it).asString })
    }

    /**
     * Looks the dialog up by its tag; null while it is not shown.
     */
    private fun dialog() = activity.fragmentManager.findFragmentByTag(PromotionExchangeDialog.TAG) as PromotionExchangeDialog?
}
