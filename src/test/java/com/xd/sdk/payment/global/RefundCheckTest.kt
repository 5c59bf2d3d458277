/*
 * Tests the refund (repay order) check. The backend returns repay orders by user id: 10001 has
 * one, 10002 two, and 10099 none. checkRefundStatusWithUI shows RepayOrderDialogFragment with
 * those orders. Pressing repay runs a purchase through StandInPlayStore, and once the server marks
 * the order supplied, the dialog closes and the callback answers. setUp reuses one activity for
 * the whole class, since the SDK inits once and keeps the activity it got. rows turns the dialog's
 * list into strings. Other cases answer without a dialog: no orders, no user, and the CN region.
 */
package com.xd.sdk.payment.global

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.StandInPlayStore
import com.xd.intl.common.R
import com.xd.intl.common.XDCommonCore
import com.xd.intl.common.bean.XDGAccessToken
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.widget.ReportDialogFragment
import com.xd.intl.common.widget.WebViewDialogFragment
import com.xd.intl.payment.XDGPayment
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.global.ui.repay.RepayOrderDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Backend
import testsupport.idleUntil
import testsupport.initSdk

/** Job 15: the refund (repay order) check, its dialog and the rules of the list it shows. */
@RunWith(RobolectricTestRunner::class)
class RefundCheckTest {

    /**
     * Static, so the activity outlives each test instance.
     */
    companion object {
        /** The game's one activity: the SDK inits once per JVM and keeps the activity it got. */
        private var gameActivity: Activity? = null
    }

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        StandInPlayStore.reset()
        // Only the first test builds the activity and inits; later tests reuse it.
        activity = gameActivity ?: Robolectric.buildActivity(Activity::class.java).setup().get().also {
            gameActivity = it
            initSdk(it)
            XDGPayment.init(it)
        }
        // Every test needs the core initialized, whether it inited here or earlier.
        assertTrue(XDCommonCore.instance.isInitialized())
        Thread.sleep(600) // CheckClickHelper drops a repeat of the same call within 500 ms, across tests too
    }

    /**
     * Keeps the last result; null until the SDK answers.
     */
    private class Answer : XDGPaymentCallback<Any>() {
        var result: XDGPaymentResult? = null
        override fun onPaymentCallback(paymentResult: XDGPaymentResult, t: Any?) {
            result = paymentResult
        }
    }

    /**
     * The user id decides which repay orders the backend returns.
     */
    private fun login(userId: String) = GlobalUserStore.setCurrentUser(XDGUser(userId), XDGAccessToken("kid-$userId"))

    /**
     * Null once the dialog is dismissed.
     */
    private fun repayDialog() =
        activity.fragmentManager.findFragmentByTag("RepayOrderDialogFragment") as RepayOrderDialogFragment?

    /** The dialog's rows as "ID <tradeNo> <price> <repay action shown>", or the iOS tip text. */
    private fun rows(): List<String> {
        // The RecyclerView creates its row views only after measure and layout; without them,
        // findViewHolderForAdapterPosition returns null.
        val list = repayDialog()!!.view!!.findViewById<RecyclerView>(R.id.refundListRecyclerView)
        list.measure(0, 0)
        // 1000 by 2000 pixels leaves room for every row, so each position has a holder.
        list.layout(0, 0, 1000, 2000)
        return (0 until list.adapter!!.itemCount).map { i ->
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            val id = row.findViewById<TextView?>(com.xd.intl.payment.R.id.orderIdTextView)
            // A row without an order id view is the iOS tip row, shown by its text.
            if (id == null) {
                row.findViewById<TextView>(com.xd.intl.payment.R.id.iv_ios_refund_warning_tips).text.toString()
            } else {
                val repay = row.findViewById<TextView>(com.xd.intl.payment.R.id.repayTextView)
                "${id.text} ${row.findViewById<TextView>(com.xd.intl.payment.R.id.priceTextView).text} ${repay.visibility == View.VISIBLE}"
            }
        }
    }

    @Test
    fun checkRefundStatusWithUIListsRepayOrdersAndRepaysThroughGooglePlay() {
        login("10001")
        // 990_000 micros gives the price $0.99 that the row shows.
        StandInPlayStore.addProduct("example.gems.60", "60 Gems", 990_000L, "USD")
        val answer = Answer()
        XDGPayment.checkRefundStatusWithUI(answer)
        assertTrue(idleUntil { repayDialog()?.view != null })
        assertEquals(listOf("ID R20240001 \$0.99 true"), rows())

        // The customer-service link opens the report page for this user.
        val link = repayDialog()!!.view!!.findViewById<TextView>(R.id.customServiceTextView)
        // The link text holds one ClickableSpan, whose onClick is called directly.
        val text = link.text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(link)
        assertTrue(idleUntil { activity.fragmentManager.findFragmentByTag(WebViewDialogFragment.TAG) != null })
        // The report page is a ReportDialogFragment under WebViewDialogFragment's tag, with the
        // user's id in its url.
        val report = activity.fragmentManager.findFragmentByTag(WebViewDialogFragment.TAG) as ReportDialogFragment
        assertTrue(report.arguments!!.getString("url")!!.contains("user_id=10001"))
        // The report is closed first, so it does not cover the repay row about to be clicked.
        report.dismissAllowingStateLoss()
        assertTrue(idleUntil { activity.fragmentManager.findFragmentByTag(WebViewDialogFragment.TAG) == null })

        // Repaying runs the Google purchase flow; once the server marks the order supplied the dialog ends.
        StandInPlayStore.setNextPurchase(StandInPlayStore.NextPurchase.PAY)
        repayDialog()!!.view!!.findViewById<RecyclerView>(R.id.refundListRecyclerView)
            .findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(com.xd.intl.payment.R.id.repayTextView).performClick()
        // Repaying involves the store purchase, server supply and a list refresh, so up to 20 s is
        // allowed.
        assertTrue(idleUntil(20_000) { answer.result != null })
        assertEquals(0, answer.result!!.code)
        assertEquals("repay complete", answer.result!!.debugMessage)
        // On success the dialog has removed itself.
        assertNull(repayDialog())
        // Orders without a repay have a null or JsonNull repayTradeNo; both are skipped, so only
        // the repay order of R20240001 matches.
        val order = Backend.server.orders().single { it.get("repayTradeNo")?.takeUnless { e -> e.isJsonNull }?.asString == "R20240001" }
        assertEquals("success", order.get("status").asString)
    }

    @Test
    fun dialogShowsTheIosTipFirstThenOnlyOrdersToRepayWithGooglePricesWhereKnown() {
        login("10002")
        // 1_090_000 micros is $1.09; R20240102's product is unknown to the store, so its row shows
        // the server's price with its currency, "USD$4.99".
        StandInPlayStore.addProduct("example.gems.60", "60 Gems", 1_090_000L, "USD")
        XDGPayment.checkRefundStatusWithUI(Answer())
        assertTrue(idleUntil { repayDialog()?.view != null })
        // The tip row comes first, then the orders in server order.
        assertEquals(listOf(activity.getString(R.string.tds_refund_ios_pay_tip), "ID R20240101 \$1.09 true", "ID R20240102 USD\$4.99 true"), rows())

        // Closed while a repay is paying: once paid, the closed dialog does not poll the list again.
        StandInPlayStore.setNextPurchase(StandInPlayStore.NextPurchase.PAY)
        repayDialog()!!.view!!.findViewById<RecyclerView>(R.id.refundListRecyclerView)
            .findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<TextView>(com.xd.intl.payment.R.id.repayTextView).performClick()
        // Closed at once, while the repay purchase is still running.
        repayDialog()!!.dismissAllowingStateLoss()
        assertTrue(idleUntil { repayDialog() == null })
        // The repay still completes on the server after the dialog is gone.
        assertTrue(idleUntil(20_000) { Backend.server.orders().any { it.get("repayTradeNo")?.takeUnless { e -> e.isJsonNull }?.asString == "R20240101" && it.get("status").asString == "success" } })
        // Counts the backend's repay list requests.
        fun listRequests() = Backend.server.requests().count { it == "GET /order/v1/user/repayOrders" }
        val listed = listRequests()
        // Expects idleUntil to give up with false: within 4 s no second new list request shows up.
        assertFalse(idleUntil(4_000) { listRequests() >= listed + 2 })
    }

    @Test
    fun noOrdersNotLoggedInAndCnRegionAnswerWithoutADialog() {
        login("10099")
        val none = Answer()
        // Without UI and with no orders, the answer is 0 "no repay list" and no dialog is shown.
        XDGPayment.checkRefundStatus(none)
        assertTrue(idleUntil { none.result != null })
        assertEquals("0 no repay list", "${none.result!!.code} ${none.result!!.debugMessage}")
        assertNull(repayDialog())

        Thread.sleep(600)
        GlobalUserStore.setCurrentUser(null, null)
        val loggedOut = Answer()
        XDGPayment.checkRefundStatusWithUI(loggedOut)
        // Read without waiting, so the no-user refusal answers synchronously.
        assertEquals("-1 user is null, please login first!", "${loggedOut.result!!.code} ${loggedOut.result!!.debugMessage}")

        Thread.sleep(600)
        login("10001")
        val config = XDConfigManager.getInstance().xdConfig
        // Set back to GLOBAL in finally so later tests run outside CN even if the call throws.
        config.region = "CN"
        val cn = Answer()
        try {
            XDGPayment.checkRefundStatusWithUI(cn)
        } finally {
            config.region = "GLOBAL"
        }
        // The CN refusal is also synchronous.
        assertEquals("-1 your regionType is CN, check refund status is not support.", "${cn.result!!.code} ${cn.result!!.debugMessage}")
    }
}
