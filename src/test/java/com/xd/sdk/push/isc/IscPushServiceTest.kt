/*
 * Robolectric tests of the XDPush service, which is reached by name through IscServiceManager and
 * driven by reflective method calls after a CN SDK init that carries an Aliyun push key and
 * secret. Channel calls answer through a Callback<Boolean> appended to their arguments, and
 * registerPush returns a Single<String>. Opened notifications reach the IAliPushCallback set
 * through setNotificationCallback, whether they come through NotificationOpenService or through
 * the Aliyun broadcast. The SDK state, its config object and the backend server outlive each test
 * in the JVM, so a test that changes the config restores it.
 */
package com.xd.sdk.push.isc

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.tds.common.isc.IscServiceManager
import com.xd.intl.common.XDCommonCore
import com.xd.intl.common.XDConfig
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.entities.AliyunConfig
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.utils.LocalCacheManager
import com.xd.intl.common.utils.XDConfigManager
import com.xd.sdk.push.cn.callback.IAliPushCallback
import com.xd.sdk.push.global.delegate.NotificationOpenService
import io.reactivex.Single
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class IscPushServiceTest {

    private lateinit var activity: Activity

    private val push get() = IscServiceManager.service("XDPush")

    /** The SDK inits once per JVM with a CN config; every test reaches XDPush after it. */
    @Before
    fun initCnSdkOnce() {
        // The activity is rebuilt for every test even when init is skipped, because tests pass it
        // to turnOnPushChannel, registerPush and init.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        if (XDCommonCore.instance.isInitialized()) return
        // Reading the server starts it and sets its base URL before the SDK's first request.
        Backend.server
        LocalCacheManager.saveAgreementSigned()
        // The key and secret are what the 60001 test removes; channel_name is expected to become
        // the notification channel's name.
        val config = GsonUtils.json2Obj(
            """{"client_id":"example-client-id","region":"CN","game_name":"Example Game",
               "aliyun_config":{"push_key_android":"push-key","push_secret_android":"push-secret"},
               "push_config":{"channel_name":"Game news"}}""",
            XDConfig::class.java
        )
        var result: Pair<Boolean, String>? = null
        XDCommonCore.instance.initWithConfig(activity, config) { success, message -> result = success to message }
        idleUntil { result != null }
        assertEquals(true to "", result)
    }

    /**
     * This works only if the callback runs before call returns; otherwise answer!! throws.
     */
    private fun channelCall(method: String, vararg args: Any): Pair<Boolean?, XDGError?> {
        var answer: Pair<Boolean?, XDGError?>? = null
        push.method(method).call(*args, Callback<Boolean> { ok, error -> answer = ok to error })
        return answer!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun registerPush() = push.method("registerPush").call(activity) as Single<String>

    @Test
    fun registeredDeviceIdIsSentAsAliDevicePreferences() {
        // Waits until an ALI token, which init is expected to send, has reached the server.
        assertTrue(idleUntil { Backend.server.devicePreferences().containsValue("ALI") })
        val deviceId = registerPush().blockingGet()
        assertTrue(deviceId.isNotEmpty())
        // This is an exact match: the id returned now is the one already sent, and no other token
        // has reached the server in this JVM.
        assertEquals(mapOf(deviceId to "ALI"), Backend.server.devicePreferences())
    }

    @Test
    fun pushChannelTurnsOffAndOnAndReportsItsStatus() {
        assertEquals(true to null, channelCall("turnOffPushChannel"))
        val off = channelCall("checkPushChannelStatus")
        assertEquals(false, off.first)
        // A switched-off channel answers false with 60001, the same code as a missing key or
        // secret.
        assertEquals(60001, off.second!!.code)

        assertEquals(true to null, channelCall("turnOnPushChannel", activity))
        assertEquals(true to null, channelCall("checkPushChannelStatus"))
    }

    @Test
    fun configWithoutPushKeyOrSecretFailsWith60001() {
        // This is the SDK's own config object, changed in place; the finally block restores it for
        // later tests.
        val config = XDConfigManager.getInstance().xdConfig
        val complete = config.aliyunConfig
        try {
            // The cases are key only, key with an empty secret, secret only, and no Aliyun config;
            // each must fail with 60001.
            listOf(
                AliyunConfig().apply { pushKeyAndroid = "push-key" },
                AliyunConfig().apply { pushKeyAndroid = "push-key"; pushSecretAndroid = "" },
                AliyunConfig().apply { pushSecretAndroid = "push-secret" },
                null
            ).forEach { aliyun ->
                config.aliyunConfig = aliyun
                // test() subscribes a TestObserver, which records the error rather than throwing
                // it.
                registerPush().test().assertError { it is XDGError && it.code == 60001 }
                listOf(
                    channelCall("turnOnPushChannel", activity),
                    channelCall("turnOffPushChannel"),
                    channelCall("checkPushChannelStatus")
                ).forEach { (ok, error) ->
                    assertEquals(false, ok)
                    assertEquals(60001, error!!.code)
                }
            }
        } finally {
            config.aliyunConfig = complete
        }
        // The failed turn-off never reached the push service.
        assertEquals(true to null, channelCall("checkPushChannelStatus"))
    }

    @Test
    fun openedNotificationReachesHostListenerUntilCleared() {
        val heard = mutableListOf<Triple<String?, String?, Map<String, String>?>>()
        push.method("setNotificationCallback").call(object : IAliPushCallback {
            override fun onOpened(title: String?, summary: String?, extraMap: Map<String, String>?) {
                heard += Triple(title, summary, extraMap)
            }
        })
        // create() and then startCommand(0, 1) call onStartCommand directly, with no looper
        // idling.
        fun open(extras: String) = Robolectric.buildService(
            NotificationOpenService::class.java,
            Intent("com.xd.sdk.push.global.action.ACTION_NOTIFICATION_OPEN")
                .putExtra("title", "Event").putExtra("summary", "Starts now").putExtra("extrasMap", extras)
        ).create().startCommand(0, 1)

        open("""{"eventId":"42"}""")
        // Extras that are not JSON still reach the listener, with a null map.
        open("not json")
        assertEquals(
            listOf(Triple("Event", "Starts now", mapOf("eventId" to "42")), Triple("Event", "Starts now", null)),
            heard
        )

        // Passing null clears the listener, so the next open is not heard.
        push.method("setNotificationCallback").call(null)
        open("{}")
        assertEquals(2, heard.size)
    }

    @Test
    fun notificationOpenedFromAliyunChannelReachesHostListener() {
        var heard: Triple<String?, String?, Map<String, String>?>? = null
        push.method("setNotificationCallback").call(object : IAliPushCallback {
            override fun onOpened(title: String?, summary: String?, extraMap: Map<String, String>?) {
                heard = Triple(title, summary, extraMap)
            }
        })
        // The broadcast is scoped to the app's package; this path reads its extras from
        // "extraMap", not "extrasMap".
        activity.sendBroadcast(
            Intent("com.alibaba.push2.action.NOTIFICATION_OPENED").setPackage(activity.packageName)
                .putExtra("title", "城战集结").putExtra("summary", "今晚八点").putExtra("extraMap", """{"cityId":"c-12"}""")
        )
        // Broadcasts are delivered on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Triple("城战集结", "今晚八点", mapOf("cityId" to "c-12")), heard)
    }

    @Test
    fun initCreatesConfiguredChannelAndRegistersVendorsNamedInMetaData() {
        // The two entries marked lack a second value, and the expected set leaves those two
        // vendors out.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!
            .metaData.apply {
                putString("com.huawei.hms.client.appid", "id=1001")
                putString("com.vivo.push.app_id", "2002") // without its api key
                putString("com.xd.xiaomi.push.app_id", "id=3003")
                putString("com.xd.xiaomi.push.app_key", "mi-key")
                putString("com.xd.oppo.push.app_key", "oppo-key") // without its secret
                putString("com.xd.meizu.push.app_id", "4004")
                putString("com.xd.meizu.push.app_key", "meizu-key")
            }
        // Clearing drops log lines from earlier inits, so only this call's registrations count.
        ShadowLog.clear()

        // init is called again on an already initialized service, after the meta-data change.
        push.method("init").call(activity)

        val channel = activity.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("xd_general_notifications")
        assertEquals("Game news", channel.name)
        // The first word of each AliyunPush log line is taken as the vendor name; equality also
        // means that every such line starts with one of these names.
        assertEquals(
            setOf("Huawei", "Xiaomi", "Meizu"),
            ShadowLog.getLogsForTag("AliyunPush").map { it.msg.substringBefore(' ') }.toSet()
        )
    }
}
