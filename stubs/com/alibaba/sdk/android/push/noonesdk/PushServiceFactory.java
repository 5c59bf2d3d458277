// Stand-in for the Aliyun EMAS push SDK's entry point
// (com.alibaba.sdk.android.push.noonesdk.PushServiceFactory), outside code not served by any
// registry. No push server is behind it: register derives the device id locally, and the push
// channel's on/off state is kept in memory (on by default). Until init has run, every call fails
// with "NOT_INITIALIZED". Callbacks run on the calling thread.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.provider.Settings;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class PushServiceFactory {
    private static final InMemoryPushService SERVICE = new InMemoryPushService();

    private PushServiceFactory() {
    }

    public static void init(PushInitConfig config) {
        SERVICE.appKey = config.appKey;
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    private static final class InMemoryPushService implements CloudPushService {
        private volatile String appKey;
        private volatile String deviceId;
        private volatile boolean channelOn = true;

        /** There is no SDK log to tune. */
        @Override
        public void setLogLevel(int logLevel) {
        }

        /** The id stays the same for one app key, app and device. */
        @Override
        public void register(Context context, CommonCallback callback) {
            if (failIfNotInitialized(callback)) {
                return;
            }
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String seed = appKey + "|" + context.getPackageName() + "|" + androidId;
            deviceId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            callback.onSuccess("success");
        }

        /** Null until register has succeeded. */
        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public void turnOnPushChannel(CommonCallback callback) {
            if (failIfNotInitialized(callback)) {
                return;
            }
            channelOn = true;
            callback.onSuccess("success");
        }

        @Override
        public void turnOffPushChannel(CommonCallback callback) {
            if (failIfNotInitialized(callback)) {
                return;
            }
            channelOn = false;
            callback.onSuccess("success");
        }

        /** Answers "on" or "off". */
        @Override
        public void checkPushChannelStatus(CommonCallback callback) {
            if (failIfNotInitialized(callback)) {
                return;
            }
            callback.onSuccess(channelOn ? "on" : "off");
        }

        private boolean failIfNotInitialized(CommonCallback callback) {
            if (appKey == null || appKey.isEmpty()) {
                callback.onFailed("NOT_INITIALIZED", "PushServiceFactory.init has not been called");
                return true;
            }
            return false;
        }
    }
}
