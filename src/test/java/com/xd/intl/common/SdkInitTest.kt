package com.xd.intl.common

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Backend
import testsupport.initSdk

@RunWith(RobolectricTestRunner::class)
class SdkInitTest {

    @Test
    fun initFromAssetConfigFetchesServerConfigAndCallsBackTrue() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(true to "", initSdk(activity))
        assertTrue(XDCommonCore.instance.isInitialized())
        assertTrue(Backend.server.requests().any { it.contains("/config/v1/client/tds-core") })
    }
}
