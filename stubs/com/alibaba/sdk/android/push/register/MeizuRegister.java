// Stand-in for the Aliyun EMAS push SDK's Meizu channel registrar
// (com.alibaba.sdk.android.push.register.MeizuRegister), outside code not served by any registry.
// No Meizu push service exists here, so registering only logs.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public final class MeizuRegister {
    private MeizuRegister() {
    }

    public static void register(Context context, String appId, String appKey) {
        Log.i("AliyunPush", "Meizu push channel registered");
    }
}
