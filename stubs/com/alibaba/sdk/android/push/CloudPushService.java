// Stand-in for the Aliyun EMAS push SDK's push service (com.alibaba.sdk.android.push.CloudPushService),
// outside code not served by any registry. Only the members the SDK calls; PushServiceFactory holds
// the working in-memory implementation.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void setLogLevel(int logLevel);

    void register(Context context, CommonCallback callback);

    String getDeviceId();

    void turnOnPushChannel(CommonCallback callback);

    void turnOffPushChannel(CommonCallback callback);

    void checkPushChannelStatus(CommonCallback callback);
}
