// Stand-in for the Aliyun EMAS push SDK's message receiver (com.alibaba.sdk.android.push.MessageReceiver),
// outside code not served by any registry. Only the opened-notification broadcast: its title, summary and
// extraMap (a JSON object) extras go to onNotificationOpened.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class MessageReceiver extends BroadcastReceiver {
    private static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            onNotificationOpened(context, intent.getStringExtra("title"), intent.getStringExtra("summary"),
                    intent.getStringExtra("extraMap"));
        }
    }

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);
}
