package com.xd.intl.common

import android.app.Activity
import android.app.DialogFragment
import android.net.Uri
import android.webkit.WebView
import com.appsflyer.AppsFlyerProperties
import com.google.gson.Gson
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.bean.XDGAccessToken
import com.xd.intl.common.bean.XDGRegionInfo
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.utils.LocalCacheManager
import com.xd.intl.common.utils.NetworkUtils
import com.xd.intl.common.widget.ReportDialogFragment
import com.xd.intl.common.widget.WebViewDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.Backend
import testsupport.idleUntil
import java.net.URL

/**
 * Jobs of the initialized SDK. The game's activity ([host]) initializes the SDK once for the whole
 * class, from the XDConfig.json asset with TapDB enabled, and stays the activity the SDK keeps.
 */
@Suppress("DEPRECATION") // the SDK shows platform dialogs (android.app.DialogFragment)
@RunWith(RobolectricTestRunner::class)
class CommonCoreJobsTest {

    private companion object {
        var host: Activity? = null
    }

    private val core get() = XDCommonCore.instance

    private fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun initOnce() {
        if (host != null) return
        Backend.server
        val activity = newActivity()
        val config = activity.assets.open("XDConfig.json").reader().use { Gson().fromJson(it, XDConfig::class.java) }
        config.tapSdkConfig.tapDBConfig.enable = true
        LocalCacheManager.saveAgreementSigned()
        var result: Pair<Boolean, String>? = null
        core.initWithConfig(activity, config) { success, message -> result = success to message }
        idleUntil { result != null }
        assertEquals(true to "", result)
        // TapDB starts after the callback, and init's own IP area lookup is answered.
        idleUntil { tapDbLog().any { it.startsWith("init ") } && LocalCacheManager.getRegionInfoCache() != null }
        host = activity
    }

    private fun tapDbLog() = ShadowLog.getLogsForTag("TapDB").map { it.msg }

    @Test
    fun getRegionInfoOnlineAsksTheIpArea() {
        val asked = Backend.server.requests().count { it == "GET /ip/v1/area" }
        var answer: Pair<XDGRegionInfo?, XDGError?>? = null
        core.getRegionInfo { info, error -> answer = info to error }
        idleUntil { answer != null }
        assertEquals(XDGRegionInfo("US") to null, answer)
        assertEquals(asked + 1, Backend.server.requests().count { it == "GET /ip/v1/area" })
    }

    @Test
    fun reportOpensTheReportPageWithOnlyTheQueriesItsUrlNames() {
        val activity = host!!
        GlobalUserStore.setCurrentUser(XDGUser("10001"), XDGAccessToken("kid-1"))
        core.report("s1", "r1", "Hero")
        var page: ReportDialogFragment? = null
        idleUntil {
            page = activity.fragmentManager.findFragmentByTag(WebViewDialogFragment.TAG) as ReportDialogFragment?
            page?.view != null
        }
        val url = Uri.parse(shadowOf(webViewIn(page!!)).lastLoadedUrl)
        assertEquals("http://127.0.0.1:8787/web/report", url.buildUpon().clearQuery().build().toString())
        assertEquals(
            mapOf(
                "client_id" to "example-client-id", "user_id" to "10001", "role_id" to "r1",
                "server_id" to "s1", "sdk_lang" to "en"
            ),
            url.queryParameterNames.associateWith { url.getQueryParameter(it) }
        )
        page!!.dismissAllowingStateLoss()
        GlobalUserStore.setCurrentUser(null, null)
    }

    private fun webViewIn(fragment: DialogFragment): WebView {
        val views = mutableListOf(fragment.view)
        while (true) {
            val view = views.removeAt(0)
            if (view is WebView) return view
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { views += view.getChildAt(it) }
        }
    }

    @Test
    fun trackingCallsReachTapDbAndAppsFlyer() {
        val logged = tapDbLog().size
        core.trackUser("10001")
        core.trackRole("s1", "r1", "Hero", 7)
        core.trackEvent("level_up", mapOf("level" to 7))
        core.eventCompletedTutorial()
        core.eventCreateRole()
        core.trackAchievement()
        core.setAFCustomerId("c-10001")
        assertEquals(
            listOf(
                "setUser 10001",
                "setRole r1 Hero server=s1 level=7",
                "trackEvent level_up user=10001 {\"level\":7}",
                "trackEvent af_tutorial_completion user=10001 {}",
                "trackEvent create_role user=10001 {}",
                "trackEvent af_achievement_unlocked user=10001 {}"
            ), tapDbLog().drop(logged)
        )
        assertEquals("c-10001", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID))
    }

    @Test
    fun trackUserWithoutIdTracksTheLoggedInUserAndEmptyNamesAreDropped() {
        val logged = tapDbLog().size
        GlobalUserStore.setCurrentUser(null, null)
        core.trackUser()
        core.trackEvent("")
        GlobalUserStore.setCurrentUser(XDGUser("10002"), XDGAccessToken("kid-2"))
        core.trackUser()
        GlobalUserStore.setCurrentUser(null, null)
        assertEquals(listOf("setUser 10002"), tapDbLog().drop(logged))
    }

    /**
     * Plays the browser the captcha dialog's WebView would be: loads the challenge page from the
     * stand-in and follows its redirect, which the dialog intercepts. Returns the redirect.
     */
    private fun passChallenge(activity: Activity): String {
        var page: WebView? = null
        idleUntil {
            page = activity.fragmentManager.findFragmentByTag("CaptchaDialogFragment")?.view as WebView?
            page != null
        }
        val html = URL(shadowOf(page!!).lastLoadedUrl).readText()
        val target = Regex("url=([^\"]+)\"").find(html)!!.groupValues[1].replace("&amp;", "&")
        assertTrue(shadowOf(page!!).webViewClient.shouldOverrideUrlLoading(page!!, target))
        return target
    }

    /** CheckClickHelper ignores a repeat within 500 ms, also one from the test before. */
    private fun validate(activity: Activity?, sceneId: String?, callback: (String, XDGError?) -> Unit) {
        Thread.sleep(550)
        core.validateWithCaptcha(activity, sceneId) { token, error -> callback(token, error) }
    }

    @Test
    fun validateWithCaptchaReturnsTheTokenThePagePasses() {
        val activity = newActivity()
        var result: Pair<String, XDGError?>? = null
        validate(activity, "login") { token, error -> result = token to error }
        val target = passChallenge(activity)
        idleUntil { result != null && activity.fragmentManager.findFragmentByTag("CaptchaDialogFragment") == null }
        assertEquals(Uri.parse(target).getQueryParameter("token") to null, result)
        assertNotEquals("", result!!.first)
        assertNull(activity.fragmentManager.findFragmentByTag("CaptchaDialogFragment"))
    }

    @Test
    fun validateWithCaptchaErrorsForNoSceneBackingOutAndNoActivity() {
        val activity = newActivity()
        val results = mutableListOf<Pair<String, XDGError?>>()
        validate(activity, null) { token, error -> results += token to error }
        passChallenge(activity)
        idleUntil { results.size == 1 && activity.fragmentManager.findFragmentByTag("CaptchaDialogFragment") == null }

        validate(activity, "login") { token, error -> results += token to error }
        var dialog: DialogFragment? = null
        idleUntil {
            dialog = activity.fragmentManager.findFragmentByTag("CaptchaDialogFragment") as DialogFragment?
            dialog?.dialog?.isShowing == true
        }
        dialog!!.dialog.cancel()
        idleUntil { results.size == 2 }

        validate(null, "login") { token, error -> results += token to error }

        assertEquals(
            listOf("" to 40000, "" to 1, "" to 60020),
            results.map { it.first to it.second?.code }
        )
        assertEquals("scene_id is required", results[0].second?.message)
    }

    @Test
    fun blockedRequestTipsWithNoActivityShownStillLetTheFlowGoOn() {
        // A refused second init points the SDK at this activity, which then goes away.
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        core.init(game.get(), null)
        game.pause().stop().destroy()
        val tips = mapOf("title" to "Request blocked", "content" to "Try again later", "positiveButton" to "OK")
        var continued = false
        NetworkUtils.checkNetworkBlock(NetworkError(403, 40040, "blocked", null, tips)) { continued = true }
        assertTrue(continued)
    }
}
