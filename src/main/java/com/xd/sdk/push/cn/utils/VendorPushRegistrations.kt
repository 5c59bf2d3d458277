package com.xd.sdk.push.cn.utils

import android.app.Application
import android.content.Context
import android.os.Bundle
import com.alibaba.sdk.android.push.HonorRegister
import com.alibaba.sdk.android.push.HuaWeiRegister
import com.alibaba.sdk.android.push.register.MeizuRegister
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.alibaba.sdk.android.push.register.OppoRegister
import com.alibaba.sdk.android.push.register.VivoRegister

// Each class registers one phone maker's push channel with the Aliyun push service when it is
// created. AliPushSDKHelper creates them after PushServiceFactory.init, only for the makers whose
// ids the app's manifest meta-data holds.

/** Huawei reads its app id from the manifest itself. */
internal class HuaweiPushRegistration(application: Application) {
    init {
        HuaWeiRegister.register(application)
    }
}

/** Honor reads its app id from the manifest itself. */
internal class HonorPushRegistration(application: Application) {
    init {
        HonorRegister.register(application)
    }
}

/** Vivo reads its app id and api key from the manifest itself. */
internal class VivoPushRegistration(context: Context) {
    init {
        VivoRegister.register(context)
    }
}

internal class XiaomiPushRegistration(context: Context, metaData: Bundle) {
    init {
        MiPushRegister.register(
            context,
            AliPushSDKHelper.getMetaDataValue(metaData, AliPushSDKHelper.MI_PUSH_APP_ID),
            AliPushSDKHelper.getMetaDataValue(metaData, AliPushSDKHelper.MI_PUSH_APP_KEY)
        )
    }
}

internal class OppoPushRegistration(context: Context, metaData: Bundle) {
    init {
        OppoRegister.register(
            context,
            AliPushSDKHelper.getMetaDataValue(metaData, AliPushSDKHelper.OPPO_PUSH_APP_KEY),
            AliPushSDKHelper.getMetaDataValue(metaData, AliPushSDKHelper.OPPO_PUSH_APP_SECRET)
        )
    }
}

internal class MeizuPushRegistration(context: Context, metaData: Bundle) {
    init {
        MeizuRegister.register(
            context,
            AliPushSDKHelper.getMetaDataValue(metaData, AliPushSDKHelper.MEIZU_PUSH_APP_ID),
            AliPushSDKHelper.getMetaDataValue(metaData, AliPushSDKHelper.MEIZU_PUSH_APP_KEY)
        )
    }
}
