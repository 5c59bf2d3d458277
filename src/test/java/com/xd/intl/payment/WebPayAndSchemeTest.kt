/*
 * Tests web payment outside CN. payWithWeb builds a signed pay URL and opens it through
 * WebFuncCustomTabActivity, and a browser redirect to the SDK's scheme returns through
 * SchemeDispatcherActivity to that screen, which turns it into the payment callback. Robolectric
 * drives each step by hand: start inits and logs in; payAndOpenTab captures the started Custom Tab
 * screen and stops it, as if the browser covered it; openDeepLink resolves a redirect intent as
 * Android would. results records every callback as code and message, so tests check both count and
 * order.
 */
package com.xd.intl.payment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.xd.intl.common.bean.XDGAccessToken
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.cct.CustomTabUtils
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.scheme.SchemeDispatcher
import com.xd.intl.common.scheme.SchemeDispatcherActivity
import com.xd.intl.common.scheme.SchemeErrorCode
import com.xd.intl.common.scheme.SchemeResult
import com.xd.intl.common.ui.WebFuncCustomTabActivity
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.wallet.XDGPaymentResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testsupport.idleUntil
import testsupport.initSdk
import java.security.MessageDigest

/** Outside CN (the asset config): the redirect scheme, its handler and web pay in a Custom Tab. */
@RunWith(RobolectricTestRunner::class)
class WebPayAndSchemeTest {

    /**
     * A new test instance per method means this list starts empty in each test.
     */
    private val results = mutableListOf<Pair<Int, String?>>()
    /**
     * Appends rather than replaces, so a second answer for one payment would also show up.
     */
    private val callback = object : XDGPaymentCallback<Any>() {
        override fun onPaymentCallback(result: XDGPaymentResult, data: Any?) {
            results += result.code to result.debugMessage
        }
    }

    private lateinit var game: Activity

    /** The game's start: SDK init, payment init (which registers the scheme handler), a logged-in user. */
    private fun start() {
        // The game activity is what XDGPayment.init and payWithWeb use to start the Custom Tab
        // screen.
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        initSdk(game)
        XDGPayment.init(game)
        GlobalUserStore.setCurrentUser(XDGUser("10001"), XDGAccessToken("kid-1"))
    }

    /** The pay page is opened; WebPaymentFragment asked for the Custom Tab screen, which now shows it. */
    private fun payAndOpenTab(): Pair<Uri, ActivityController<WebFuncCustomTabActivity>> {
        Thread.sleep(550) // the SDK skips a repeat of payWithWeb within 500 ms
        XDGPayment.payWithWeb("order-1", "example.gems.60", "60 Gems", 0.99, "role1", "server1", "ext", callback)
        // Runs the main-thread work payWithWeb posted, including the request to start the Custom
        // Tab screen.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // nextStartedActivity takes the intent off the activity's queue, so each pay reads its own
        // intent.
        val tabIntent = shadowOf(game).nextStartedActivity
        assertEquals(WebFuncCustomTabActivity::class.java.name, tabIntent.component?.className)
        val payUrl = Uri.parse(tabIntent.getStringExtra(WebFuncCustomTabActivity.EXTRA_LAUNCH_URL))
        val tab = Robolectric.buildActivity(WebFuncCustomTabActivity::class.java, tabIntent).setup()
        // On setup the Custom Tab screen starts the pay URL itself, as an intent carrying it as
        // data.
        assertEquals(payUrl, shadowOf(tab.get()).nextStartedActivity.data)
        // Pause and stop leave the screen in the background as the browser would; the controller
        // is returned so a test can resume it with or without a redirect intent.
        return payUrl to tab.pause().stop()
    }

    /** The browser follows the page's redirect: Android resolves the deep link to SchemeDispatcherActivity. */
    private fun openDeepLink(link: String): Activity {
        // ACTION_VIEW with BROWSABLE is what a browser sends for a link; resolveActivity checks
        // that the manifest maps this scheme to SchemeDispatcherActivity.
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val resolved = game.packageManager.resolveActivity(deepLink, 0)
        assertEquals(SchemeDispatcherActivity::class.java.name, resolved?.activityInfo?.name)
        return Robolectric.buildActivity(SchemeDispatcherActivity::class.java, deepLink).setup().get()
    }

    @Test
    fun redirectDeepLinkReachesTheHandlerWhichOpensTheCustomTabScreen() {
        start()
        // The redirect URL with state=success, as the pay page would send it.
        val link = CustomTabUtils.getCCTRedirectUrl() + "?state=success"
        val dispatcher = openDeepLink(link)
        // The dispatcher forwards the link to the Custom Tab screen with ACTION_CCT_REDIRECT and
        // the full link as launch URL, then finishes.
        val opened = shadowOf(dispatcher).nextStartedActivity
        assertEquals(WebFuncCustomTabActivity::class.java.name, opened.component?.className)
        assertEquals(WebFuncCustomTabActivity.ACTION_CCT_REDIRECT, opened.action)
        assertEquals(link, opened.getStringExtra(WebFuncCustomTabActivity.EXTRA_LAUNCH_URL))
        assertTrue(dispatcher.isFinishing)

        // Same scheme and host, but a path with no registered handler.
        val other = Uri.parse("xd.game.com.xd.intl.common://xd.web.dispatcher/somethingElse")
        // dispatch answers NO_HANDLER_FOUND; through the activity, nothing is started, yet the
        // dispatcher still finishes.
        val result = SchemeDispatcher.dispatch(game, other) as SchemeResult.Error
        assertEquals(SchemeErrorCode.NO_HANDLER_FOUND, result.code)
        val dispatcherForOther = openDeepLink(other.toString())
        assertNull(shadowOf(dispatcherForOther).nextStartedActivity)
        assertTrue(dispatcherForOther.isFinishing)
    }

    @Test
    fun webPayOpensThePageInACustomTabAndTheRedirectCompletesIt() {
        start()
        val (_, tab) = payAndOpenTab()
        val dispatcher = openDeepLink(CustomTabUtils.getCCTRedirectUrl() + "?state=success")
        // The redirect reaches the stopped screen as a new intent before it comes back to the
        // front; it then answers 0 "payment completed." and finishes.
        tab.newIntent(shadowOf(dispatcher).nextStartedActivity).restart().start().resume()
        assertTrue(idleUntil { results.isNotEmpty() })
        assertEquals(listOf(0 to "payment completed."), results)
        assertTrue(tab.get().isFinishing)
    }

    @Test
    fun webPayUrlIsSignedAndClosedTabCancelsAndFailedPageFails() {
        start()
        val (payUrl, tab) = payAndOpenTab()
        // sign is "md5,timestamp"; the md5 is lowercase hex over productId, roleId, serverId, the
        // timestamp and the client id with no separators, so a timestamp T hashes
        // "example.gems.60role1server1" + T + "example-client-id".
        val (md5, timestamp) = payUrl.getQueryParameter("sign")!!.split(",")
        val expected = MessageDigest.getInstance("MD5")
            .digest("example.gems.60role1server1${timestamp}example-client-id".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, md5)
        // The timestamp is in seconds and must lie within 60 s of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - timestamp.toLong()) < 60)
        // Without its query, the pay URL is the local test server's pay path.
        assertEquals("http://127.0.0.1:8787/web/pay", payUrl.buildUpon().clearQuery().build().toString())
        assertEquals(
            mapOf("orderId" to "order-1", "productSkuCode" to "example.gems.60", "payAmount" to "0.99",
                "roleId" to "role1", "serverId" to "server1", "extras" to "ext", "platform" to "Android",
                "env" to "local", "redirect_uri" to "xd.game.com.xd.intl.common://xd.web.dispatcher/thirdPartyPayment"),
            listOf("orderId", "productSkuCode", "payAmount", "roleId", "serverId", "extras", "platform", "env", "redirect_uri")
                .associateWith { payUrl.getQueryParameter(it) })

        // The user closes the tab: the Custom Tab screen comes back without a redirect.
        tab.restart().start().resume()
        // Coming back with no redirect answers 1 "payment cancelled".
        assertTrue(idleUntil { results.isNotEmpty() })

        // A second payment; payAndOpenTab sleeps first, so this call is not dropped as a repeat.
        val (_, failedTab) = payAndOpenTab()
        val dispatcher = openDeepLink(CustomTabUtils.getCCTRedirectUrl() + "?state=fail&message=card%20declined")
        // Delivering a fail redirect alone is enough: the message is taken from the decoded query,
        // so "card%20declined" arrives as "card declined" with code -1.
        failedTab.newIntent(shadowOf(dispatcher).nextStartedActivity)
        assertTrue(idleUntil { results.size == 2 })
        assertEquals(listOf(1 to "payment cancelled", -1 to "card declined"), results)
    }
}
