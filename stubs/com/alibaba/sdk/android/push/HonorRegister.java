// Stand-in for the Aliyun EMAS push SDK's Honor channel registrar
// (com.alibaba.sdk.android.push.HonorRegister), outside code not served by any registry.
// No Honor push service exists here, so registering only logs.
package com.alibaba.sdk.android.push;

import android.app.Application;
import android.util.Log;

public final class HonorRegister {
    private HonorRegister() {
    }

    public static void register(Application application) {
        Log.i("AliyunPush", "Honor push channel registered");
    }
}
