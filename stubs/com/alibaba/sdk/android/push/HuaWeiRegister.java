// Stand-in for the Aliyun EMAS push SDK's Huawei channel registrar
// (com.alibaba.sdk.android.push.HuaWeiRegister), outside code not served by any registry.
// No Huawei push service exists here, so registering only logs.
package com.alibaba.sdk.android.push;

import android.app.Application;
import android.util.Log;

public final class HuaWeiRegister {
    private HuaWeiRegister() {
    }

    public static void register(Application application) {
        Log.i("AliyunPush", "Huawei push channel registered");
    }
}
