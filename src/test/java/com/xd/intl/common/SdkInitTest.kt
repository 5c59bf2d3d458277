package com.xd.intl.common

import android.app.Activity
import android.net.ConnectivityManager
import com.xd.intl.common.bean.XDGRegionInfo
import com.xd.intl.common.utils.LocalCacheManager
import com.xd.intl.common.utils.Res
import org.junit.Assert.assertEquals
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
import testsupport.initSdk
import java.util.Locale

/**
 * The SDK lives once per process, and so once per test class here: the methods run in name order,
 * initFrom... first, the others against the SDK it initialized.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class SdkInitTest {

    private val core get() = XDCommonCore.instance

    private fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun initFromAssetConfigFetchesServerConfigAndCallsBackTrue() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(true to "", initSdk(activity))
        assertTrue(XDCommonCore.instance.isInitialized())
        assertTrue(Backend.server.requests().any { it.contains("/config/v1/client/tds-core") })
    }

    /**
     * This test's app is new, so nothing is cached in it yet; the refused second init points the
     * SDK at it, once init's own IP answer has gone to the earlier app. The locale (JP) differs
     * from the stand-in's IP area answer (US).
     */
    @Test
    fun regionInfoOfflineGivesTheCachedAnswerElseTheLocale() {
        idleUntil { LocalCacheManager.getRegionInfoCache() != null }
        val activity = newActivity()
        core.init(activity, null)
        val network = shadowOf(activity.application.getSystemService(ConnectivityManager::class.java))
        val online = activity.application.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        val defaultLocale = Locale.getDefault()
        Locale.setDefault(Locale.JAPAN)
        try {
            network.setActiveNetworkInfo(null)
            assertEquals("JP", regionInfo())
            network.setActiveNetworkInfo(online)
            assertEquals("US", regionInfo())
            network.setActiveNetworkInfo(null)
            assertEquals("US", regionInfo())
        } finally {
            Locale.setDefault(defaultLocale)
        }
    }

    private fun regionInfo(): String? {
        var answer: XDGRegionInfo? = null
        core.getRegionInfo { info, _ -> answer = info }
        idleUntil { answer != null }
        return answer?.countryCode
    }

    @Test
    fun secondInitCallsBackItsOwnFailure() {
        var result: Pair<Boolean, String>? = null
        core.init(newActivity()) { success, message -> result = success to message }
        assertEquals(false to "sdk has been initialized. ", result)
    }

    @Test
    fun setLanguageSwitchesTheSdkStrings() {
        val activity = newActivity()
        core.setLanguage(0)
        assertEquals("客服", Res.getStringValue(activity, "tds_custom_service"))
        core.setLanguage(99)
        assertEquals("Customer Service", Res.getStringValue(activity, "tds_custom_service"))
    }
}
