package com.xd.intl.common

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.xd.intl.common.base.XDGError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Backend
import testsupport.idleUntil

/**
 * A first launch: the player has not agreed to the privacy terms and the SDK is not initialized.
 * Methods run in name order; the last one (storeReview...) initializes the SDK as the player
 * agrees, so the SDK keeps that test's activity.
 */
@Suppress("DEPRECATION") // the SDK shows platform dialogs (android.app.DialogFragment)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {

    private val core get() = XDCommonCore.instance

    private fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun agreementDialog(activity: Activity): AlertDialog? {
        var dialog: AlertDialog? = null
        idleUntil {
            val fragment = activity.fragmentManager.findFragmentByTag("XDAgreementDialog") as DialogFragment?
            dialog = fragment?.dialog as AlertDialog?
            dialog?.isShowing == true
        }
        return dialog
    }

    @Test
    fun agreementDeclineGoesToTheExitHandlerAndInitNeverCallsBack() {
        Backend.server
        val activity = newActivity()
        var exited = false
        var result: Pair<Boolean, String>? = null
        core.setExitHandler { exited = true }
        core.init(activity) { success, message -> result = success to message }
        agreementDialog(activity)!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { exited }
        assertTrue(exited)
        assertNull(result)
        assertFalse(core.isInitialized())
    }

    @Test
    fun captchaBeforeInitAnswers60002() {
        var error: XDGError? = null
        core.validateWithCaptcha(newActivity(), "login") { _, e -> error = e }
        assertEquals(60002, error?.code)
    }

    @Test
    fun initFailsWithoutActivityOrClientId() {
        Backend.server
        val results = mutableListOf<Pair<Boolean, String>>()
        core.initWithConfig(null, null) { success, message -> results += success to message }
        core.initWithConfig(newActivity(), XDConfig().apply { region = "GLOBAL" }) { success, message ->
            results += success to message
        }
        idleUntil { results.size == 2 }
        assertEquals(
            listOf(
                false to "param: activity can't be null",
                false to "transform local config file: XDConfig.json error, please check!"
            ), results
        )
        assertFalse(core.isInitialized())
    }

    @Test
    fun storeReviewOpensTheMarketAndElseTheWebPage() {
        Backend.server
        val activity = newActivity()
        var result: Pair<Boolean, String>? = null
        core.init(activity) { success, message -> result = success to message }
        agreementDialog(activity)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { result != null }
        assertEquals(true to "", result)

        core.storeReview()
        val market = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=${activity.packageName}", market.dataString)
        assertEquals("com.android.vending", market.`package`)

        // No Play Store on the device: only a browser takes the store's web page.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "example.browser"; name = "example.browser.Browser" }
        })
        shadowOf(activity.application).checkActivities(true)
        Thread.sleep(550) // CheckClickHelper ignores a repeat within 500 ms
        core.storeReview()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(web.dataString, page.dataString)
        assertNull(page.`package`)
    }
}
