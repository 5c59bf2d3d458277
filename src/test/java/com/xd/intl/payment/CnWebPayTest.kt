/*
 * Walks one ordered scenario of XDGPayment.payWithWeb in the CN region. It starts before any init,
 * goes through initWithConfig, the missing-user check and empty ids, and ends in the pay dialog's
 * TDSWebView. pay clears results and returns what arrived after one main-looper idle, so an empty
 * list means the call showed a dialog instead of failing at once. The last three rounds drive that
 * dialog by giving the WebView client a payResult URL or by closing it. They expect codes 0, 1 and
 * -1, with the message taken from the URL or the SDK.
 */
package com.xd.intl.payment

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.xd.intl.common.XDCommonCore
import com.xd.intl.common.XDConfig
import com.xd.intl.common.bean.XDGAccessToken
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.utils.LocalCacheManager
import com.xd.intl.common.widget.TDSWebView
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.ui.CNWebPayDialogFragment
import com.xd.intl.payment.wallet.XDGPaymentResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Backend
import testsupport.idleUntil

/** CN region: web pay in the SDK's own WebView dialog. One test, as its first step runs before init. */
@RunWith(RobolectricTestRunner::class)
class CnWebPayTest {

    /**
     * Each callback adds one code and message pair. pay and the dialog rounds expect exactly one
     * pair per outcome.
     */
    private val results = mutableListOf<Pair<Int, String?>>()
    private val callback = object : XDGPaymentCallback<Any>() {
        override fun onPaymentCallback(result: XDGPaymentResult, data: Any?) {
            results += result.code to result.debugMessage
        }
    }

    /** Returns the results the call gave at once. */
    private fun pay(roleId: String = "role1", serverId: String = "server1"): List<Pair<Int, String?>> {
        Thread.sleep(550) // the SDK skips a repeat of payWithWeb within 500 ms
        results.clear()
        XDGPayment.payWithWeb("order-1", "example.gems.60", "60 Gems", 6.0, roleId, serverId, "ext", callback)
        // Lets anything the call posted to the main looper run before results are copied.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return results.toList()
    }

    /**
     * Yields the view itself first, then its children depth-first, so TDSWebView is found at any
     * depth.
     */
    private fun View.all(): Sequence<View> = sequence {
        yield(this@all)
        if (this@all is ViewGroup) (0 until childCount).forEach { yieldAll(getChildAt(it).all()) }
    }

    @Test
    fun webPayChecksInitUserAndIdsThenShowsThePayDialogWhoseResultsAreZeroOneMinusOne() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Called before init, so the init check must answer first.
        assertEquals(listOf(-1 to "you must init sdk first!"), pay())

        Backend.server
        LocalCacheManager.saveAgreementSigned()
        val config = XDConfig().apply {
            clientId = "example-client-id"; region = "CN"; gameName = "Example Game"
            webPayUrl = "http://127.0.0.1:8787/web/pay"
        }
        var initResult: Boolean? = null
        XDCommonCore.instance.initWithConfig(game, config) { success, _ -> initResult = success }
        // Fails both when init never calls back and when it reports failure.
        assertTrue(idleUntil { initResult != null } && initResult == true)
        XDGPayment.init(game)

        assertEquals(listOf(-1 to "user is null, please login first!"), pay())
        GlobalUserStore.setCurrentUser(XDGUser("10001"), XDGAccessToken("kid-1"))
        assertEquals(listOf(-1 to "payWithWeb params exception, serverId or roleId is empty."), pay(serverId = ""))
        assertEquals(listOf(-1 to "payWithWeb params exception, serverId or roleId is empty."), pay(roleId = ""))

        fun payPage(): Pair<CNWebPayDialogFragment, TDSWebView> {
            // An empty result means the call passed every check and showed the dialog.
            assertEquals(emptyList<Any>(), pay())
            val dialog = game.fragmentManager.findFragmentByTag("CNWebPayDialogFragment") as CNWebPayDialogFragment
            return dialog to dialog.view!!.all().filterIsInstance<TDSWebView>().single()
        }

        val (_, page) = payPage()
        val payUrl = Uri.parse(shadowOf(page).lastLoadedUrl)
        assertEquals("local", payUrl.getQueryParameter("env"))
        // The query has env=local and carries no redirect_uri.
        assertNull(payUrl.getQueryParameter("redirect_uri"))
        // The SDK's dispatcher URL is handled by the page's client, and state=success becomes code
        // 0.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "xdsdk://xd.web.dispatcher/payResult?state=success")
        assertEquals(listOf(0 to "payment completed."), results)

        val (cancelled, _) = payPage()
        // Closing the dialog by hand reports code 1.
        cancelled.view!!.findViewById<View>(R.id.iv_close).performClick()
        assertEquals(listOf(1 to "payment cancelled"), results)

        val (_, failedPage) = payPage()
        shadowOf(failedPage).webViewClient
            .shouldOverrideUrlLoading(failedPage, "xdsdk://xd.web.dispatcher/payResult?state=fail&code=20&message=declined")
        assertEquals(listOf(-1 to "declined"), results)
    }
}
