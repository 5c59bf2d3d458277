/*
 * Drives CN-region payment through XDGPayment against a local BackendServer and checks the
 * dialogs, callbacks and server orders that result. setUp initializes the core with a CN config
 * whose webPayUrl points at that server, initializes XDGPayment and sets user 20001 as the current
 * user. Each pay call waits out the SDK's repeat window first. QR tests swap RxJava's computation
 * scheduler for VirtualTime, so a 900 s expiry or 60 s polling can be run through in virtual
 * seconds. tearDown puts the default scheduler back, and the server's recorded orders and requests
 * are read back to confirm what the SDK sent.
 */
package com.xd.intl.payment

import android.app.Activity
import backend.BackendServer
import com.google.gson.JsonParser
import android.app.DialogFragment
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.tds.common.isc.IscMethod
import com.tds.common.isc.IscService
import com.tds.common.isc.IscServiceManager
import com.unionpay.UPPayAssistEx
import com.xd.intl.common.XDCommonCore
import com.xd.intl.common.XDConfig
import com.xd.intl.common.bean.XDGAccessToken
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.utils.LocalCacheManager
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.widget.XDCommonDialog
import com.xd.intl.payment.api.PayDetailsParams
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.ADPurchaseEventParamsBean
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.uppay.CloudQuickPayActivity
import com.xd.sdk.payment.uppay.isc.IscPaymentUPPay
import io.reactivex.Scheduler
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.idleUntil
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * CN payment (checkout, native pay, QR pay) from XDGPayment in a CN-region config, against the
 * backend stand-in. Robolectric has no apps installed, so each channel pays by QR code unless a
 * test installs its app.
 */
@RunWith(RobolectricTestRunner::class)
class CNPaymentTest {

    /**
     * Built fresh in each setUp. Package installs, fragment lookups and started intents all go
     * through this activity.
     */
    private lateinit var activity: Activity

    private companion object {
        /**
         * The backend stand-in with its data file, except that QR orders are polled every 60 s:
         * the tests move time virtually, and fewer polls keep the 900 s expiry quick.
         */
        val server: BackendServer by lazy {
            // Changes only qrOrder.pollingTime in a parsed copy of the default data. The copy is
            // written to a temp file deleted at JVM exit, so the shared data file stays as it is.
            val data = JsonParser.parseString(File(BackendServer.DEFAULT_DATA_FILE).readText()).asJsonObject
            data.getAsJsonObject("qrOrder").addProperty("pollingTime", 60)
            val file = File.createTempFile("backend-data", ".json").apply { deleteOnExit(); writeText(data.toString()) }
            // Port 0 lets the server pick a free port, and the actual base URL is published as
            // xd.sdk.baseUrl. setUp reads server.baseUrl() while building the config, so the
            // server starts before initWithConfig runs.
            BackendServer.start(0, file.path).also { System.setProperty("xd.sdk.baseUrl", it.baseUrl()) }
        }
    }

    /**
     * Answers the same ISC service and method names that the checkout test needs, but returns a
     * String instead of a pay task. This drives the "get pay task impl error" path, and the test
     * registers IscPaymentUPPay again afterwards.
     */
    @IscService("XDPaymentUPPay")
    object NoPayTaskService {
        @IscMethod("getUPPayTaskImpl")
        fun getUPPayTaskImpl(): Any = "not a pay task"
    }

    /**
     * Keeps only the last result and data. A null result means no callback has come yet, which
     * several tests assert while a dialog is still open.
     */
    private class Recorder : XDGPaymentCallback<Any>() {
        var result: XDGPaymentResult? = null
        var data: Any? = null
        override fun onPaymentCallback(paymentResult: XDGPaymentResult?, t: Any?) {
            result = paymentResult
            data = t
        }
    }

    /** Virtual time for the QR dialog's polling interval and expiry timer (computation scheduler). */
    private class VirtualTime : Scheduler() {
        /**
         * All workers come from this one TestScheduler, so advancing it moves every timer
         * scheduled on the computation scheduler.
         */
        val clock = TestScheduler()
        /**
         * Counts created workers. qrDialog waits for at least 2, and the QR expiry test resets it
         * to 0 each round so only that round's dialog is counted.
         */
        val workers = AtomicInteger()
        override fun createWorker(): Worker = clock.createWorker().also { workers.incrementAndGet() }
        /**
         * Reports virtual time, so time-based operators measure against the advanced clock rather
         * than the wall clock.
         */
        override fun now(unit: TimeUnit) = clock.now(unit)

        /** Moves time on in steps, running what falls due, until [done] holds or [maxSeconds] pass. */
        fun advanceUntil(maxSeconds: Long, stepSeconds: Long = 1, done: () -> Boolean): Boolean {
            var passed = 0L
            // done is checked only after each step. For example, maxSeconds 59 with step 1 checks
            // at 1 through 59 s, and 890 with step 10 checks at 10 through 890 s.
            while (passed < maxSeconds) {
                clock.advanceTimeBy(stepSeconds, TimeUnit.SECONDS)
                passed += stepSeconds
                // Runs the main-looper work that fired timers posted, such as showing the expired
                // tip or delivering the callback, before done is checked.
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return true
            }
            return false
        }
    }

    /**
     * Set only by useVirtualTime. qrDialog dereferences it with !!, so a test must call
     * useVirtualTime before opening a QR dialog.
     */
    private var time: VirtualTime? = null

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LocalCacheManager.saveAgreementSigned()
        val config = XDConfig().apply {
            clientId = "example-client-id"
            region = "CN"
            webPayUrl = server.baseUrl() + "web/pay"
        }
        // The test waits for init to call back at all, not for success, so a failed init would
        // only show up in later assertions.
        var done = false
        XDCommonCore.instance.initWithConfig(activity, config) { _, _ -> done = true }
        idleUntil { done }
        XDGPayment.init(activity)
        // User 20001 is what orders record as userId and what the anti-addiction limit is keyed
        // to.
        GlobalUserStore.setCurrentUser(XDGUser("20001"), XDGAccessToken("kid-20001"))
        // Keeps this test's first pay out of the repeat window of the previous test's last call.
        nextCall()
    }

    @After
    fun tearDown() {
        // Without this, a VirtualTime installed by one QR test would stay RxJava's computation
        // scheduler for later tests.
        RxJavaPlugins.setComputationSchedulerHandler(null)
    }

    /**
     * Must run before pay, so the QR dialog's interval and timer are created on the virtual clock.
     */
    private fun useVirtualTime(): VirtualTime =
        VirtualTime().also { t -> time = t; RxJavaPlugins.setComputationSchedulerHandler { t } }

    private fun install(pkg: String) {
        // Registering just the package name is how these tests make a channel pay through its app
        // instead of by QR code.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
    }

    /**
     * Defaults give a valid request; the rejection test empties serverId or roleId to reach the
     * params check.
     */
    private fun params(serverId: String = "server-1", roleId: String = "role-1"): PayDetailsParams =
        PayDetailsParams.newBuilder().setProductId("example.gems.60").setGameOrderId("game-order-1")
            .setRoleId(roleId).setServerId(serverId).setExt("ext").build()

    /** XDPaymentCore.pay ignores a repeat within 500 ms. */
    private fun nextCall() = Thread.sleep(510)

    /**
     * A fragment counts as shown only when it is added and its view exists; the as? cast yields
     * null if the tag holds another type.
     */
    private inline fun <reified T : DialogFragment> shown(tag: String): T? =
        (activity.fragmentManager.findFragmentByTag(tag) as? T)?.takeIf { it.isAdded && it.view != null }

    /**
     * Checks that the next started intent targets CloudQuickPayActivity, then builds and sets up
     * that activity from the intent. Callers then wait for the payment callback.
     */
    private fun startedUnionPay() {
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CloudQuickPayActivity::class.java.name, intent.component?.className)
        Robolectric.buildActivity(CloudQuickPayActivity::class.java, intent).setup()
    }

    /**
     * Orders pile up in the shared server across tests, so this is this test's order only right
     * after a pay that created one.
     */
    private fun lastOrder() = server.orders().last()

    private fun qrDialog(): DialogFragment {
        // Waits for the QR dialog, then for both its timers to subscribe, before any test moves
        // virtual time.
        assertTrue(idleUntil { shown<DialogFragment>("DialogCNScanQRCodePay") != null })
        // the polling interval and the expiry timer are both subscribed before time moves
        assertTrue(idleUntil { time!!.workers.get() >= 2 })
        return shown("DialogCNScanQRCodePay")!!
    }

    /**
     * Counts recorded requests ending in /tradeNo, which these tests read as status polls for that
     * order.
     */
    private fun statusRequests(tradeNo: String) = server.requests().count { it.endsWith("/$tradeNo") }

    @Test
    fun checkoutListsServerMethodsWithLastChoiceSelectedAndConfirmStartsIt() {
        // UnionPay is installed and saved as the last choice, so its tile should be preselected
        // and pay through the app.
        install("com.unionpay")
        LocalCacheManager.saveUserSelectedPayType("CloudQuickPay")
        val cb = Recorder()
        XDGPayment.pay(params(), cb)

        assertTrue(idleUntil { shown<DialogFragment>("CheckoutDialog") != null })
        val view = shown<DialogFragment>("CheckoutDialog")!!.view!!
        val container = view.findViewById<LinearLayout>(R.id.ll_pay_channel_container)
        // Keeps only rows that carry a channel-name view.
        val tiles = (0 until container.childCount).map { container.getChildAt(it) }
            .filter { it.findViewById<TextView>(R.id.tv_pay_channel_name) != null }
        // server config order (by weight); apps not installed pay by QR; the config's name wins
        assertEquals(listOf("支付宝扫码", "微信扫码", "UnionPay"),
            tiles.map { it.findViewById<TextView>(R.id.tv_pay_channel_name).text.toString() })
        // Selection follows the saved last choice (the third tile), while the recommend flag sits
        // on the first tile.
        assertEquals(listOf(false, false, true), tiles.map { it.isSelected })
        assertEquals(View.VISIBLE, tiles[0].findViewById<View>(R.id.tv_recommend_flag).visibility)

        // A UnionPay service that gives no pay task: confirm keeps the dialog open, pay(type) answers -1.
        IscServiceManager.register(NoPayTaskService::class.java)
        try {
            view.findViewById<View>(R.id.btn_pay_confirm).performClick()
            // Confirm fails with a toast, and the checkout dialog must stay up so the player can
            // choose again.
            assertEquals("支付失败，请稍后再试", ShadowToast.getTextOfLatestToast())
            assertTrue(idleUntil { shown<DialogFragment>("CheckoutDialog") != null })
            nextCall()
            val direct = Recorder()
            XDGPayment.pay("CloudQuickPay", params(), direct)
            // Code and message are joined in one string, so a wrong code or a wrong message both
            // fail the same assertion.
            assertEquals("-1 get pay task impl error, payType: CloudQuickPay", "${direct.result?.code} ${direct.result?.debugMessage}")
        } finally {
            IscServiceManager.register(IscPaymentUPPay::class.java)
        }
        // With the real service back, the same confirm now starts the UnionPay activity.
        view.findViewById<View>(R.id.btn_pay_confirm).performClick()
        startedUnionPay()
        // the UnionPay stand-in answers unpaid by default
        assertTrue(idleUntil { cb.result != null })
        // 1 follows from the UnionPay activity's default unpaid answer.
        assertEquals(1, cb.result!!.code)
        // CloudQuickPay orders carry channelType 21. qr is false because the UnionPay app is
        // installed.
        assertEquals(21, lastOrder()["channelType"].asInt)
        assertFalse(lastOrder()["qr"].asBoolean)
    }

    @Test
    fun cloudQuickPayCreatesOrderAndPaysThroughUnionPay() {
        install("com.unionpay")
        // Makes the UnionPay activity answer paid this time, so the callback gets 0.
        UPPayAssistEx.setNextPayResult("success")
        val cb = Recorder()
        XDGPayment.pay("CloudQuickPay", params(), cb)

        startedUnionPay()
        assertTrue(idleUntil { cb.result != null })
        assertEquals(0, cb.result!!.code)
        // The app path reports ADPurchaseEventParamsBean as data, while the QR path reports
        // XDGPurchaseEventParametersBean.
        assertEquals("CloudQuickPay", (cb.data as ADPurchaseEventParamsBean).paymentChannel)
        val order = lastOrder()
        assertEquals(order["tradeNo"].asString, cb.originOrderInfo.orderId)
        // 6.00 CNY is the server's price for example.gems.60. The ids come from setUp and
        // params().
        assertEquals(listOf(21, "6.00", "CNY", "20001", "role-1", "server-1", "game-order-1"),
            listOf(order["channelType"].asInt, order["price"].asString, order["currency"].asString,
                order["userId"].asString, order["roleId"].asString, order["serverId"].asString,
                order["gameOrderId"].asString))
        // A successful pay saves the channel as the last selection, which the checkout dialog uses
        // to preselect a tile.
        assertEquals("CloudQuickPay", LocalCacheManager.getLastUserSelectedPayType())
        assertEquals(Res.getStringValue(activity, "tds_pay_success"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun qrPayShowsTheOrderQrCodeAndReportsSuccessWhenTheServerSaysPaid() {
        // Virtual time must be in place before pay, so the dialog's timers use it.
        val time = useVirtualTime()
        val cb = Recorder()
        XDGPayment.pay("WeChatPay", params(), cb)

        val view = qrDialog().view!!
        val order = lastOrder()
        val tradeNo = order["tradeNo"].asString
        // A WeChat QR order is sent with channelType 13 and sub-channel wx_pub_qr.
        assertEquals(listOf(true, 13, "wx_pub_qr", "6.00", "CNY"),
            listOf(order["qr"].asBoolean, order["channelType"].asInt, order["subChannelCode"].asString,
                order["price"].asString, order["currency"].asString))
        // Reads the pixels of the rendered QR image and decodes them with ZXing, so the test
        // checks the image itself, not only the order.
        val bitmap = (view.findViewById<ImageView>(R.id.iv_pay_qr_code).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val qrText = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(
            RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertEquals(server.baseUrl() + "web/qr-pay/" + tradeNo, qrText)

        // the order status is first asked one server interval (60 s) after the dialog opens
        assertFalse(time.advanceUntil(59) { statusRequests(tradeNo) > 0 })
        assertTrue(time.advanceUntil(5) { statusRequests(tradeNo) == 1 })
        assertTrue(time.advanceUntil(60) { statusRequests(tradeNo) == 2 })
        // A failed status query (the server refuses the app id once) skips that poll only.
        val config = XDConfigManager.getInstance().xdConfig
        val appId = config.appId
        config.appId = "another-app"
        try {
            assertTrue(time.advanceUntil(60) { statusRequests(tradeNo) == 3 })
        } finally {
            config.appId = appId
        }
        // Polling goes on after the refused query, reaching 4 by the next interval.
        assertTrue(time.advanceUntil(60) { statusRequests(tradeNo) == 4 })
        assertEquals(null, cb.result)
        // Once the server reports the order paid, the next poll delivers 0 and closes the dialog.
        server.setOrderStatus(tradeNo, "success")
        assertTrue(time.advanceUntil(60) { cb.result != null })
        assertEquals(0, cb.result!!.code)
        assertTrue(cb.data is XDGPurchaseEventParametersBean)
        assertEquals(tradeNo, cb.originOrderInfo.orderId)
        assertTrue(idleUntil { shown<DialogFragment>("DialogCNScanQRCodePay") == null })
    }

    @Test
    fun qrPollingStopsOnFailureCancelAndExpiryAndShowsTheExpiredTip() {
        val time = useVirtualTime()
        // Three rounds: two stop polling through a server status, and null lets the 900 s expiry
        // stop it.
        for (status in listOf("failure", "cancel", null)) {
            // Reset so qrDialog waits for this round's new subscriptions rather than counting the
            // previous dialog's.
            time.workers.set(0)
            val cb = Recorder()
            XDGPayment.pay("Alipay", params(), cb)
            val view = qrDialog().view!!
            val tradeNo = lastOrder()["tradeNo"].asString
            // An Alipay QR order uses sub-channel alipay_qr.
            assertEquals("alipay_qr", lastOrder()["subChannelCode"].asString)
            val tip = view.findViewById<View>(R.id.ll_order_expired_tips)
            if (status != null) {
                server.setOrderStatus(tradeNo, status)
                // One 60 s poll interval plus 5 s of margin is enough for the status to be read
                // and the tip to show.
                assertTrue(status, time.advanceUntil(65) { tip.visibility == View.VISIBLE })
            } else {
                // the countdown runs from the server's Date header to the order's timeExpire (900 s)
                assertFalse(time.advanceUntil(890, 10) { tip.visibility == View.VISIBLE })
                assertTrue(time.advanceUntil(20) { tip.visibility == View.VISIBLE })
            }
            // Two more poll intervals (120 s) must add no requests. The status serves as the
            // assertion message, and it is null for the expiry round.
            val polls = statusRequests(tradeNo)
            time.advanceUntil(120, 10) { false }
            assertEquals(status, polls, statusRequests(tradeNo))
            // Stopping polls reports nothing; only closing the dialog calls back with 1.
            assertEquals(null, cb.result)
            // the dialog stays until the player closes it
            view.findViewById<View>(R.id.iv_close).performClick()
            assertEquals(1, cb.result!!.code)
            // The next round's pay would otherwise fall inside the repeat window.
            nextCall()
        }
    }

    @Test
    fun payTypeChoosesQrWhenTheAppIsMissingAndWebPayWhenWeChatPayCannotRun() {
        // qrDialog needs the virtual clock, even though this test never advances it.
        useVirtualTime()
        XDGPayment.pay("CloudQuickPay", params(), Recorder())
        qrDialog().view!!.findViewById<View>(R.id.iv_close).performClick()
        // Without the UnionPay app, CloudQuickPay falls back to a QR order that keeps channelType
        // 21.
        assertEquals(listOf(true, 21), lastOrder().let { listOf(it["qr"].asBoolean, it["channelType"].asInt) })
        nextCall()

        // WeChat is installed, but without a WeChat app id its SDK cannot pay: web pay takes over
        install("com.tencent.mm")
        // Order count before the WeChat attempt, used to show that web pay creates no server order
        // here.
        val orders = server.orders().size
        XDGPayment.pay("WeChatPay", params(), Recorder())
        assertTrue(idleUntil { activity.fragmentManager.findFragmentByTag("CNWebPayDialogFragment") != null })
        assertEquals(orders, server.orders().size)
    }

    @Test
    fun payRejectsUnknownTypeMissingUserNonCnRegionAndEmptyServerOrRole() {
        val orders = server.orders().size
        // Each failure must call back -1 at once. nextCall keeps the following attempt out of the
        // repeat window.
        fun failure(payType: String, params: PayDetailsParams): String? {
            val cb = Recorder()
            XDGPayment.pay(payType, params, cb)
            nextCall()
            assertEquals(-1, cb.result?.code)
            return cb.result?.debugMessage
        }
        assertTrue(failure("PayPal", params())!!.startsWith("unsupported payType:PayPal"))
        assertEquals("pay params exception, serverId or roleId is empty.", failure("Alipay", params(serverId = "")))
        assertEquals("pay params exception, serverId or roleId is empty.", failure("Alipay", params(roleId = "")))
        val config = XDConfigManager.getInstance().xdConfig
        // Region is switched only on the shared config and restored in finally, so other tests
        // still see CN.
        config.region = "GLOBAL"
        try {
            assertEquals("current regionType is not supported except RegionType.CN", failure("Alipay", params()))
        } finally {
            config.region = "CN"
        }
        // Cleared last, since the checks above need a user; the next setUp sets one again.
        GlobalUserStore.setCurrentUser(null, null)
        assertEquals("user is null, please login first!", failure("Alipay", params()))
        // None of the rejected calls may reach the server's order creation.
        assertEquals(orders, server.orders().size)
    }

    @Test
    fun antiAddictionRefusalShowsItsDialogAndReportsTheServerMessage() {
        install("com.unionpay")
        // A 5.00 limit against the 6.00 price makes the server refuse the payment for user 20001.
        server.setPaymentLimit("20001", "5.00")
        val orders = server.orders().size
        try {
            val cb = Recorder()
            XDGPayment.pay("CloudQuickPay", params(), cb)
            assertTrue(idleUntil { activity.fragmentManager.findFragmentByTag("XDCommonDialog") != null })
            val dialog = activity.fragmentManager.findFragmentByTag("XDCommonDialog") as XDCommonDialog
            // The XDCommonDialog fragment wraps an AlertDialog, whose title and message come from
            // the server's refusal.
            val alert = dialog.dialog as android.app.AlertDialog
            assertEquals("Payment limit", shadowOf(alert).title)
            assertTrue(shadowOf(alert).message.startsWith("Paying 6.00 would exceed your limit of 5.00"))
            // No result is given while the dialog is up; the result comes only once the player
            // confirms it.
            assertEquals(null, cb.result)
            alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(idleUntil { cb.result != null })
            assertEquals(-1, cb.result!!.code)
            assertEquals("payment limit reached", cb.result!!.debugMessage)
            // Refusal happens before any order is created.
            assertEquals(orders, server.orders().size)
        } finally {
            // The server is shared across tests, so the limit is removed even when an assertion
            // fails.
            server.setPaymentLimit("20001", null)
        }
    }
}
