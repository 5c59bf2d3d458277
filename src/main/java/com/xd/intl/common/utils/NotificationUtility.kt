package com.xd.intl.common.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotificationUtility {

    /**
     * The same channel id as the Firebase path, so both push routes post to one channel.
     */
    private const val CHANNEL_ID = "xd_general_notifications"

    /**
     * Android 8+ drops notifications without a channel; earlier versions need none. Creating an
     * existing channel again only updates its name.
     */
    @JvmStatic
    fun createNotificationChannelAboveOreo(context: Context, channelName: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
