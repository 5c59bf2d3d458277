// Stand-in for the Aliyun EMAS push SDK's Vivo channel registrar
// (com.alibaba.sdk.android.push.register.VivoRegister), outside code not served by any registry.
// No Vivo push service exists here, so registering only logs.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public final class VivoRegister {
    private VivoRegister() {
    }

    public static void register(Context context) {
        Log.i("AliyunPush", "Vivo push channel registered");
    }
}
