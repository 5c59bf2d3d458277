/*
 * Receives Firebase Cloud Messaging callbacks, posts local notifications for notification payloads
 * and forwards new push tokens. On a message, handleMessage drops AppsFlyer uninstall-tracking
 * pings. If the payload has an image URL, it downloads the image on an io thread and posts the
 * notification on the main thread, with or without the picture; with no URL it posts at once.
 * sendNotification picks an icon, builds the notification on channel "xd_general_notifications"
 * and attaches a PendingIntent that starts a service in this package. On a new token, the token
 * goes to AppsFlyer and, once the SDK is initialized, to the backend.
 */
package com.xd.sdk.push.global.delegate

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.xd.intl.common.XDGSDK
import com.xd.intl.common.data.model.DeviceConfig
import com.xd.intl.common.data.model.DevicePreferencesConfig
import com.xd.intl.common.net.CommonApiManager
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.safeOnError
import com.xd.intl.common.utils.safeOnSuccess
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.URL

/**
 * @Name XDFirebaseMessagingService
 * @Description Firebase Cloud Messaging Service
 */
class XDFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val DEFAULT_FIREBASE_NOTIFICATION_ICON_KEY =
            "com.google.firebase.messaging.default_notification_icon"

        /**
         * Messages whose data map holds this key are consumed silently and never produce a
         * notification, even if they carry a notification part.
         */
        private const val AF_UNINSTALL_TRACKING = "af-uinstall-tracking"

        private var notificationId: Int = 0
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        handleMessage(message)
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()

        XDLogger.i("Firebase Messaging Service onDeletedMessages call")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        try {
            // Any Throwable from AppsFlyer is swallowed, so the backend update below still runs.
            AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
        } catch (e: Throwable) {
        }
        // Does nothing but log a warning when XDGSDK is not initialized, so a token that arrives
        // before initialization is not sent from here.
        updateDevicePreferencesOnNewToken(token)

        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("Firebase Messaging Service onNewToken call: $token")
        }
    }

    private fun handleMessage(remoteMessage: RemoteMessage) {
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("remoteMessage From: ${remoteMessage.from}, message ID: ${remoteMessage.messageId}")
        }

        if (remoteMessage.data.isNotEmpty()) {
            XDLogger.i("remoteMessage data: ${remoteMessage.data}")
            // Returning here also skips the notification branch below.
            if (remoteMessage.data.containsKey(AF_UNINSTALL_TRACKING)) {
                return
            }
        } else {
            XDLogger.i("remoteMessage data is empty.")
        }

        // Data-only messages have no notification part and end here without posting anything.
        remoteMessage.notification?.let { notification ->
            XDLogger.i("Notification Message Title: ${notification.title} - Body: ${notification.body} - ImageUrl: ${notification.imageUrl}")

            // A non-null value marks that the async path has taken over posting. subscribe returns
            // the Disposable at once, before the download ends, so the check below already sees it
            // set.
            var loadIconEvent: Disposable? = null
            notification.imageUrl?.toString()?.let { imageUrl ->
                loadIconEvent = loadLargeIcon(imageUrl)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ icon ->
                        sendNotification(notification, remoteMessage.data, icon)
                    }, {
                        // If the download fails, the notification is still posted, only without
                        // the large icon.
                        sendNotification(notification, remoteMessage.data)
                    })
            }

            // Exactly one sendNotification happens per notification payload: either here, or in
            // one of the two subscriber callbacks above.
            if (loadIconEvent == null) {
                sendNotification(notification, remoteMessage.data)
            }
        }
    }

    /**
     * A null largeIcon gives a plain text notification with no big-picture style.
     */
    private fun sendNotification(notification: RemoteMessage.Notification, dataMap: MutableMap<String, String>, largeIcon: Bitmap? = null) {
        XDLogger.i("generateNotification: ${notification.title} - ${notification.body} - ${notification.icon} - ${notification.imageUrl} - ${notification.clickAction}")

        // Ids count up from 0 per process, across service instances, and the same id is put into
        // the content intent so the opener can identify this notification.
        val notifyId = notificationId++
        NotificationCompat.Builder(this, "xd_general_notifications").apply {
            setSmallIcon(getIconResource(notification.icon))
            setContentTitle(notification.title)
            setContentText(notification.body)
            setAutoCancel(true)
            setContentIntent(generateContentIntent(notification, dataMap, notifyId))
            // If the payload sets no visibility, VISIBILITY_SECRET is used, which hides the
            // notification on a secure lock screen.
            setVisibility(notification.visibility  ?: NotificationCompat.VISIBILITY_SECRET)
            setPriority(notification.notificationPriority  ?: NotificationCompat.PRIORITY_DEFAULT)
            // An unparsable colour string makes parseColor throw; this is caught and the default
            // colour stays. For example, "#FF0000" sets red.
            notification.color?.takeIf { it.isNotEmpty() }?.let {
                try {
                    setColor(Color.parseColor(it))
                } catch (e: Throwable) {
                }
            }
            // The same bitmap serves as the collapsed large icon and the expanded picture.
            largeIcon?.let {
                setLargeIcon(it)
                setStyle(NotificationCompat.BigPictureStyle().bigPicture(it))
            }
        }.also {
            // Each post uses a fresh id, so notifications stack rather than replace each other.
            NotificationManagerCompat.from(this).notify(notifyId, it.build())
        }
    }

    private fun generateContentIntent(notification: RemoteMessage.Notification, dataMap: MutableMap<String, String>, notifyId: Int): PendingIntent {
        // The intent names an action and is limited to this app's package, so only a service in
        // this app that declares the action can receive it.
        val serviceIntent = Intent().apply {
            action = "com.xd.sdk.push.global.action.ACTION_NOTIFICATION_OPEN"
            setPackage(packageName)

            putExtra("title", notification.title)
            putExtra("summary", notification.body)
            // The data map goes in as one JSON string, because Intent extras cannot hold the map
            // directly.
            putExtra("extrasMap", GsonUtils.obj2Json(dataMap))
            putExtra("notificationId", notifyId)
        }

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12+ targets. FLAG_ONE_SHOT lets
        // the intent fire only once. The request code and FLAG_UPDATE_CURRENT keep each
        // notification's extras, since intents differing only in extras share one PendingIntent.
        return PendingIntent.getService(this, notifyId, serviceIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Lookup order: the drawable named in the payload, then the default Firebase icon from
     * manifest meta-data, then the app's own icon. For example, a payload icon "ic_push" with no
     * such drawable gives 0 and falls back to applicationInfo.icon.
     */
    private fun getIconResource(icon: String?): Int {
        var iconResourceId = -1
        try {
            iconResourceId = if (!icon.isNullOrEmpty()) {
                resources.getIdentifier(icon, "drawable", packageName)
            } else {
                packageManager?.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    ?.metaData?.getInt(DEFAULT_FIREBASE_NOTIFICATION_ICON_KEY, -1) ?: -1
            }
        } catch (e: Throwable) {
            // A failed lookup leaves iconResourceId at -1, which the fallback below catches.
            XDLogger.w("getIconResource error: ${e.message}")
        }

        // getIdentifier returns 0 when no drawable has that name
        if (iconResourceId == -1 || iconResourceId == 0) {
            iconResourceId = applicationInfo.icon
        }
        return iconResourceId
    }

    /**
     * The blocking URL download runs inside Single.create, so it runs on whatever scheduler
     * subscribeOn gives, here Schedulers.io(), never on the caller's thread.
     */
    private fun loadLargeIcon(imageUrl: String): Single<Bitmap> = Single.create { emitter ->
        try {
            URL(imageUrl).openConnection().getInputStream().use { stream ->
                emitter.safeOnSuccess(BitmapFactory.decodeStream(stream))
            }
        } catch (e: Throwable) {
            XDLogger.w("loadLargeIcon error: ${e.message}")
            emitter.safeOnError(e)
        }
    }

    private fun updateDevicePreferencesOnNewToken(token: String) {
        if (!XDGSDK.isInitialized()) {
            XDLogger.w("updateDevicePreferencesOnNewToken failed: SDK not initialized.")
            return
        }
        // Registers the token with the backend with push type "FIREBASE". The call is made once,
        // with no retry.
        CommonApiManager.updateDevicePreferences(
            DevicePreferencesConfig(
                deviceConfig = DeviceConfig(
                    pushType = "FIREBASE",
                    pushToken = token
                )
            )
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<Any?> {
                // The Disposable is not kept, so the request is not cancelled when the service
                // goes away.
                override fun onSubscribe(d: Disposable) {
                }

                override fun onSuccess(t: Any) {
                    XDLogger.i("updateDevicePreferencesOnNewToken success")
                }

                // A failed update is only logged, so the backend keeps whatever token it held
                // before.
                override fun onError(e: Throwable) {
                    XDLogger.w("updateDevicePreferencesOnNewToken error: ${e.message}")
                }
            })
    }
}
