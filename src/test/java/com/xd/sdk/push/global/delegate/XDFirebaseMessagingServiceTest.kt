/*
 * Robolectric tests of a Firebase messaging service. They cover how a token reaches the backend
 * and how an FCM notification message becomes a posted notification whose content intent opens
 * NotificationOpenService. startService creates a fresh service, notificationMessage builds the
 * Bundle that FCM delivers, and posted reads back what the shadow NotificationManager holds.
 */
package com.xd.sdk.push.global.delegate

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Color
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.xd.intl.common.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.Backend
import testsupport.idleUntil
import testsupport.initSdk

@RunWith(RobolectricTestRunner::class)
class XDFirebaseMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its shadow records posted notifications; a repeated id replaces its entry, so counts show
     * distinct ids.
     */
    private val notificationManager = app.getSystemService(NotificationManager::class.java)

    /**
     * Each call gives a new instance, so the last test can check ids across a recreated service.
     */
    private fun startService() =
        Robolectric.buildService(XDFirebaseMessagingService::class.java).create().get()

    /** A notification message as FCM hands it to the service: gcm.n.* keys plus the data pairs. */
    private fun notificationMessage(vararg pairs: Pair<String, String>) = RemoteMessage(Bundle().apply {
        // Firebase treats a "gcm.n.e" of "1" as a notification message; without it the message is
        // data-only.
        putString("gcm.n.e", "1")
        putString("gcm.n.title", "Event")
        putString("gcm.n.body", "Starts now")
        // The pairs are added after the defaults, so a pair can replace the default title.
        pairs.forEach { (k, v) -> putString(k, v) }
    })

    private fun posted(): List<Notification> = shadowOf(notificationManager).allNotifications

    /** The only test here that initializes the SDK, so it starts uninitialized in any order. */
    @Test
    fun newTokenReachesBackendOnlyOnceSdkInitialized() {
        // Reading the lazy server starts it and sets xd.sdk.baseUrl before the first request.
        Backend.server
        val service = startService()
        // The last assertion checks that this pre-init token never arrives.
        service.onNewToken("token-before-init")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(true to "", initSdk(activity))
        // XDPush init (manifest meta-data) created the channel the notifications post to.
        assertNotNull(notificationManager.getNotificationChannel("xd_general_notifications"))

        service.onNewToken("token-after-init")
        // The upload is asynchronous; idleUntil answers false after ten seconds instead of
        // hanging.
        assertTrue(idleUntil { Backend.server.devicePreferences().containsKey("token-after-init") })
        assertEquals("FIREBASE", Backend.server.devicePreferences()["token-after-init"])
        assertFalse(Backend.server.devicePreferences().containsKey("token-before-init"))
    }

    @Test
    fun notificationMessageIsPostedWithItsOpenIntent() {
        // Priority "1" should give PRIORITY_HIGH, visibility "1" VISIBILITY_PUBLIC, the icon name
        // R.drawable.icon_wxpay, and "#FF0000" Color.RED.
        startService().onMessageReceived(notificationMessage(
            "gcm.n.icon" to "icon_wxpay",
            "gcm.n.color" to "#FF0000",
            "gcm.n.notification_priority" to "1",
            "gcm.n.visibility" to "1",
            "eventId" to "42"
        ))

        val n = posted().single()
        assertEquals("xd_general_notifications", n.channelId)
        assertEquals(R.drawable.icon_wxpay, n.smallIcon.resId)
        assertEquals(NotificationCompat.PRIORITY_HIGH, n.priority)
        assertEquals(Color.RED, n.color)
        assertEquals(NotificationCompat.VISIBILITY_PUBLIC, n.visibility)
        assertEquals("Event", n.extras.getString(Notification.EXTRA_TITLE))

        // The started service is recorded for nextStartedService rather than run.
        n.contentIntent.send()
        val opened = shadowOf(app).nextStartedService
        assertEquals(NotificationOpenService::class.java.name,
            app.packageManager.resolveService(opened, 0)!!.serviceInfo.name)
        assertEquals("Event", opened.getStringExtra("title"))
        assertEquals("Starts now", opened.getStringExtra("summary"))
        assertEquals("42", JSONObject(opened.getStringExtra("extrasMap")!!).getString("eventId"))
    }

    @Test
    fun smallIconFallsBackToManifestDefaultThenAppIcon() {
        app.applicationInfo.icon = R.drawable.icon_alipay
        val service = startService()

        service.onMessageReceived(notificationMessage("gcm.n.icon" to "no_such_drawable"))
        // The same service handles the next message, so this passes only if the meta-data is read
        // per message.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putInt("com.google.firebase.messaging.default_notification_icon", R.drawable.icon_union_pay)
        service.onMessageReceived(notificationMessage())

        // The notifications are sorted by request code, and the expected list assumes that code
        // grows with each message.
        val icons = posted().sortedBy { shadowOf(it.contentIntent).requestCode }.map { it.smallIcon.resId }
        assertEquals(listOf(R.drawable.icon_alipay, R.drawable.icon_union_pay), icons)
    }

    @Test
    fun unsetOrBadStyleFallsBackToDefaults() {
        startService().onMessageReceived(notificationMessage("gcm.n.color" to "not-a-colour"))

        val n = posted().single()
        assertEquals(NotificationCompat.PRIORITY_DEFAULT, n.priority)
        // A missing visibility is expected as VISIBILITY_SECRET (-1), not the platform default
        // VISIBILITY_PRIVATE (0).
        assertEquals(NotificationCompat.VISIBILITY_SECRET, n.visibility)
        assertEquals(NotificationCompat.COLOR_DEFAULT, n.color)
    }

    @Test
    fun eachMessagePostsAtMostOneNotificationKeepingItsOwnExtras() {
        val service = startService()
        // This one is expected to post nothing, even though it is a notification message.
        service.onMessageReceived(notificationMessage("af-uinstall-tracking" to "true"))
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm").addData("k", "v").build())
        assertTrue(posted().isEmpty())

        service.onMessageReceived(notificationMessage("gcm.n.title" to "First"))
        // An image that cannot be fetched still posts the notification, once, without it.
        service.onMessageReceived(notificationMessage(
            "gcm.n.title" to "Second",
            "gcm.n.image" to Backend.server.baseUrl() + "no-such-image.png"
        ))
        // The failed image fetch is asynchronous, so this waits for both notifications.
        assertTrue(idleUntil { posted().size == 2 })
        // The service is recreated between messages; the next one must not replace those still shown.
        startService().onMessageReceived(notificationMessage("gcm.n.title" to "Third"))
        assertEquals(3, posted().size)

        val intents = posted().map { shadowOf(it.contentIntent) }
        assertEquals(setOf("First", "Second", "Third"), intents.map { it.savedIntent.getStringExtra("title") }.toSet())
        // Equal request codes with intents equal under filterEquals, which ignores extras, would
        // share one PendingIntent and so one title.
        assertEquals(3, intents.map { it.requestCode }.toSet().size)
        // The request code doubles as the notificationId extra.
        intents.forEach { assertEquals(it.requestCode, it.savedIntent.getIntExtra("notificationId", -1)) }
    }
}
