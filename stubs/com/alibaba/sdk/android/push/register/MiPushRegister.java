// Stand-in for the Aliyun EMAS push SDK's Xiaomi channel registrar
// (com.alibaba.sdk.android.push.register.MiPushRegister), outside code not served by any registry.
// No Xiaomi push service exists here, so registering only logs.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public final class MiPushRegister {
    private MiPushRegister() {
    }

    public static void register(Context context, String appId, String appKey) {
        Log.i("AliyunPush", "Xiaomi push channel registered");
    }
}
