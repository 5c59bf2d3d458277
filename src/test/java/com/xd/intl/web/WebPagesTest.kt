/*
 * Tests the SDK's web container: the agreement page, openWebPage's dialog, preloading, the
 * WebChromeClient hooks and the JavaScript bridge that page script calls. TestAccountService plays
 * the game's account module and is found through IscServiceManager under "XDAccount" once
 * registered. WebPagesTest opens pages through XDCommonCore, finds the TDSWebView by walking the
 * dialog's view tree, and calls the bridge's annotated methods by reflection, idling the main
 * looper after each. Every test first waits 550 ms, because the SDK skips a repeat of the same
 * public call within 500 ms. results records each WebActionCallback answer as action and params.
 */
package com.xd.intl.web

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.ProgressBar
import android.widget.TextView
import com.tds.common.isc.IscMethod
import com.tds.common.isc.IscService
import com.tds.common.isc.IscServiceManager
import com.xd.intl.common.XDCommonCore
import com.xd.intl.common.callback.WebActionCallback
import com.xd.intl.common.callback.XDGUserStatusChangeCallback
import com.xd.intl.common.widget.TDSWebView
import com.xd.intl.common.widget.WebViewDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import testsupport.idleUntil
import testsupport.initSdk

/** The game's account module, which the host supplies: hands out the game's status listener. */
@IscService("XDAccount")
object TestAccountService {
    /**
     * Set by the listener this service hands out; as an object it keeps its value for the whole
     * JVM.
     */
    var lastChange: Pair<Int, String>? = null

    /**
     * The bridge's registerUserStatusListener reaches this method and passes its status and
     * message to the returned listener.
     */
    @IscMethod("getUserStatusChangeCallback")
    fun getUserStatusChangeCallback(): XDGUserStatusChangeCallback =
        XDGUserStatusChangeCallback { status, message -> lastChange = status to message }
}

/**
 * Only the agreement test inits the SDK (showDetailAgreement shows on the activity of the first
 * init in this JVM); the others start the web container without init, as openWebPage allows.
 */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {

    private val results = mutableListOf<Pair<Int, Map<String, Any>?>>()
    /**
     * Adds one pair per callback, so both extra answers and their order are checked.
     */
    private val callback = WebActionCallback { action, params -> results += action to params }

    /**
     * Each call builds a new activity, so a test can hold one that is open and one that is
     * finishing.
     */
    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The SDK skips a repeat of the same public call within 500 ms (also one from the test before). */
    @Before
    fun afterDebounce() = Thread.sleep(550)

    /**
     * Depth-first pre-order walk: the view itself, then each child's subtree in child order.
     */
    private fun View.all(): Sequence<View> = sequence {
        yield(this@all)
        if (this@all is ViewGroup) (0 until childCount).forEach { yieldAll(getChildAt(it).all()) }
    }

    /**
     * The first match in that walk order, or null.
     */
    private inline fun <reified T : View> View.find(): T? = all().filterIsInstance<T>().firstOrNull()

    /**
     * The !! fails the test at once if the dialog holds no TDSWebView.
     */
    private fun Dialog.webView(): TDSWebView = window!!.decorView.find<TDSWebView>()!!

    /** Calls XDBridge.<method>(args) as the page's JavaScript does: on the object the WebView holds. */
    private fun TDSWebView.js(method: String, vararg args: Any?) {
        // The object the WebView got under the name "XDBridge", kept by its shadow.
        val bridge = shadowOf(this).getJavascriptInterface("XDBridge")
        // single throws unless exactly one annotated method has this name, so an overload would
        // fail here.
        val m = bridge.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) }
        m.isAccessible = true
        m.invoke(bridge, *args)
        // Runs the work the bridge posts to the main thread before the test checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun agreementAndWebPageOpenAndTheBridgeReachesTrackerAndUserStatusListener() {
        val activity = activity()
        // first is true only when this call did the init, which must be the first init in the JVM
        // for the agreement to show on this activity.
        assertTrue(initSdk(activity).first)

        XDCommonCore.instance.showDetailAgreement("http://127.0.0.1/agreement")
        assertTrue(idleUntil { activity.fragmentManager.findFragmentByTag(WebViewDialogFragment.TAG) != null })
        val agreement = activity.fragmentManager.findFragmentByTag(WebViewDialogFragment.TAG)
        assertEquals("http://127.0.0.1/agreement", shadowOf(agreement.view!!.find<TDSWebView>()).lastLoadedUrl)

        XDCommonCore.instance.openWebPage(activity, "http://127.0.0.1/event", callback)
        // openWebPage shows its dialog without idling the looper.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val page = dialog.webView()
        assertEquals("http://127.0.0.1/event", shadowOf(page).lastLoadedUrl)

        // A trackEvent call with a JSON event and map reaches the tracker, which logs it under the
        // "TapDB" tag.
        page.js("callHandler", "trackEvent", """{"trackEvent":"web_level_up","eventsMap":{"level":3}}""")
        assertTrue(ShadowLog.getLogsForTag("TapDB").any { it.msg.startsWith("trackEvent web_level_up") })

        // Registered only now, so the bridge can find the account service for the next call.
        IscServiceManager.register(TestAccountService::class.java)
        page.js("callHandler", "registerUserStatusListener", """{"userStatus":2,"message":"banned"}""")
        assertEquals(2 to "banned", TestAccountService.lastChange)

        // onAction passes the action number and its parsed JSON to the callback, then closes the
        // dialog.
        page.js("onAction", 3, """{"continuePay":true,"state":"success"}""")
        assertEquals(listOf(3 to mapOf("continuePay" to true, "state" to "success")), results)
        assertFalse(dialog.isShowing)

        // A page off the web white list: the bridge ignores it until the container closes.
        afterDebounce()
        // Cleared so only the off-list page's answers and logs are checked.
        results.clear()
        ShadowLog.clear()
        XDCommonCore.instance.openWebPage(activity, "http://promo.other-host.test/landing", callback)
        val offList = ShadowDialog.getLatestDialog()
        offList.webView().js("callHandler", "trackEvent", """{"trackEvent":"promo_seen","eventsMap":{}}""")
        offList.webView().js("onAction", 9, "{}")
        // Neither bridge call had an effect: no tracker log, no callback, and the dialog stays
        // open.
        assertTrue(ShadowLog.getLogsForTag("TapDB").isEmpty())
        assertTrue(results.isEmpty() && offList.isShowing)
        // Closing the container still gives one answer, action 0 with null params.
        offList.dismiss()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(0 to null), results)
    }

    @Test
    fun openWebPageGuardsAndClosingGiveOneResult() {
        val activity = activity()
        // A null activity shows nothing and does not answer the callback.
        XDCommonCore.instance.openWebPage(null, "http://127.0.0.1/x", callback)
        afterDebounce()
        // A finishing activity is refused the same way; the sleep keeps this from being skipped as
        // a repeat of the call before.
        val finishing = activity().apply { finish() }
        XDCommonCore.instance.openWebPage(finishing, "http://127.0.0.1/x", callback)
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(results.isEmpty())

        afterDebounce()
        // An empty URL answers action 0 with null params at once and shows no dialog.
        XDCommonCore.instance.openWebPage(activity, "", callback)
        assertEquals(listOf(0 to null), results)
        assertNull(ShadowDialog.getLatestDialog())

        afterDebounce()
        results.clear()
        XDCommonCore.instance.openWebPage(activity, "http://127.0.0.1/page", callback)
        val dialog = ShadowDialog.getLatestDialog()
        // The close button is the TextView showing "✕"; one click gives exactly one answer.
        dialog.window!!.decorView.all().filterIsInstance<TextView>().first { it.text == "✕" }.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf(0 to null), results)
    }

    @Test
    fun preloadedPageIsShownWithoutANewContainer() {
        val activity = activity()
        XDCommonCore.instance.preloadWebPage(activity, "http://127.0.0.1/pre")
        // WebRequest is an object, so its private "preloaded" field is read from that instance by
        // reflection; preloading builds the container without showing it.
        val preloaded = WebRequest::class.java.getDeclaredField("preloaded").apply { isAccessible = true }.get(WebRequest)
        assertNull(ShadowDialog.getLatestDialog())

        XDCommonCore.instance.openWebPage(activity, "http://127.0.0.1/pre", callback)
        // Opening the same URL shows the preloaded container itself, not a new dialog.
        assertSame(preloaded, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun chromeClientHandsProgressTitleAndFileChooserToTheContainer() {
        XDCommonCore.instance.openWebPage(activity(), "http://127.0.0.1/page", callback)
        val dialog = ShadowDialog.getLatestDialog()
        val page = dialog.webView()
        // Takes the chrome client from the shadow so its callbacks can be called directly.
        val chrome = shadowOf(page).webChromeClient
        val progress = dialog.window!!.decorView.find<ProgressBar>()!!

        // Below 100 the bar shows the value; at 100 it is hidden with GONE.
        chrome.onProgressChanged(page, 40)
        assertEquals(40 to View.VISIBLE, progress.progress to progress.visibility)
        chrome.onProgressChanged(page, 100)
        assertEquals(View.GONE, progress.visibility)

        // The page title is shown in a TextView of the dialog.
        chrome.onReceivedTitle(page, "Event page")
        assertTrue(dialog.window!!.decorView.all().any { it is TextView && it.text.toString() == "Event page" })
        // The container does not take the file chooser and answers false.
        assertFalse(chrome.onShowFileChooser(page, null, null))
    }
}
