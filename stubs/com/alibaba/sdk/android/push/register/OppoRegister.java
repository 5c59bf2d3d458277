// Stand-in for the Aliyun EMAS push SDK's OPPO channel registrar
// (com.alibaba.sdk.android.push.register.OppoRegister), outside code not served by any registry.
// No OPPO push service exists here, so registering only logs.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public final class OppoRegister {
    private OppoRegister() {
    }

    public static void register(Context context, String appKey, String appSecret) {
        Log.i("AliyunPush", "OPPO push channel registered");
    }
}
