package com.xd.sdk.push.isc

import android.app.Activity
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.tds.common.isc.IscMethod
import com.tds.common.isc.IscService
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.utils.NotificationUtility
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.safeOnError
import com.xd.intl.common.utils.safeOnSuccess
import com.xd.sdk.push.cn.callback.IAliPushCallback
import com.xd.sdk.push.cn.utils.AliPushSDKHelper
import io.reactivex.Single

/**
 * The push module's ISC service. In the CN region it drives the Aliyun push service through
 * AliPushSDKHelper; elsewhere the push id is the Firebase Cloud Messaging token and
 * XDFirebaseMessagingService shows the messages. The channel operations are Aliyun's, so outside
 * the CN region they fail with 60001 unless an Aliyun push config is present.
 */
@IscService("XDPush")
object IscPushService {

    private const val DEFAULT_CHANNEL_NAME = "Notifications"

    @JvmStatic
    @IscMethod("init")
    fun init(activity: Activity) {
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            AliPushSDKHelper.init(activity.applicationContext)
        } else {
            // XDFirebaseMessagingService posts to this channel; Android 8+ drops notifications
            // whose channel does not exist.
            val channelName = XDConfigManager.getInstance().getXdConfig()?.pushConfig?.getChannelName()
            NotificationUtility.createNotificationChannelAboveOreo(
                activity.applicationContext,
                if (channelName.isNullOrEmpty()) DEFAULT_CHANNEL_NAME else channelName
            )
        }
    }

    /**
     * Emits the id the server sends pushes to: the Aliyun device id in the CN region, the Firebase
     * token elsewhere.
     */
    @JvmStatic
    @IscMethod("registerPush")
    fun registerPush(context: Context): Single<String> {
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            return AliPushSDKHelper.registerPush(context.applicationContext)
        }
        return Single.create { emitter ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    emitter.safeOnSuccess(task.result ?: "")
                } else {
                    emitter.safeOnError(task.exception ?: XDGError(60001, "registerPush failed"))
                }
            }
        }
    }

    @JvmStatic
    @IscMethod("turnOnPushChannel")
    fun turnOnPushChannel(activity: Activity, callback: Callback<Boolean>?) {
        AliPushSDKHelper.turnOnPushChannel(activity, callback)
    }

    @JvmStatic
    @IscMethod("turnOffPushChannel")
    fun turnOffPushChannel(callback: Callback<Boolean>?) {
        AliPushSDKHelper.turnOffPushChannel(callback)
    }

    /**
     * Reports true only while the channel is on.
     */
    @JvmStatic
    @IscMethod("checkPushChannelStatus")
    fun checkPushChannelStatus(callback: Callback<Boolean>?) {
        AliPushSDKHelper.checkPushChannelStatus(callback)
    }

    /**
     * The listener hears the opened notifications that reach AliPushSDKHelper.onNotificationOpened
     * (AliPushMessageReceiver passes on the Aliyun ones, NotificationOpenService the Firebase ones);
     * null clears it.
     */
    @JvmStatic
    @IscMethod("setNotificationCallback")
    fun setNotificationCallback(callback: IAliPushCallback?) {
        AliPushSDKHelper.setNotificationCallback(callback)
    }
}
