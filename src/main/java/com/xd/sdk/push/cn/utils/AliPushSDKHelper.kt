/*
 * Wraps the Alibaba Cloud push SDK for the app. init reads the push key and secret from
 * XDConfigManager and initializes PushServiceFactory. It then creates the notification channel and
 * registers each vendor push service whose keys are present in the manifest meta-data. Every
 * public operation first re-checks the config and reports error 60001 when the key or secret is
 * empty. Otherwise it delegates to the cloud push service, adapting the SDK callbacks to an RxJava
 * Single or a Callback<Boolean>. Only init calls PushServiceFactory.init. Notification opens are
 * passed to a single stored callback.
 */
package com.xd.sdk.push.cn.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.entities.AliyunConfig
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.NotificationUtility
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.safeOnError
import com.xd.intl.common.utils.safeOnSuccess
import com.xd.sdk.push.cn.callback.IAliPushCallback
import io.reactivex.Single
import org.json.JSONObject

internal object AliPushSDKHelper {

    /**
     * This channel name is used only when the config supplies no name of its own or supplies an
     * empty one.
     */
    private const val XD_CHANNEL_NAME = "推送通知"

    private const val HUAWEI_PUSH_APP_ID = "com.huawei.hms.client.appid"
    private const val HONOR_PUSH_APP_ID = "com.hihonor.push.app_id"
    private const val VIVO_PUSH_APP_ID = "com.vivo.push.app_id"
    private const val VIVO_PUSH_API_KEY = "com.vivo.push.api_key"
    internal const val MI_PUSH_APP_ID = "com.xd.xiaomi.push.app_id"
    internal const val MI_PUSH_APP_KEY = "com.xd.xiaomi.push.app_key"
    internal const val OPPO_PUSH_APP_KEY = "com.xd.oppo.push.app_key"
    internal const val OPPO_PUSH_APP_SECRET = "com.xd.oppo.push.app_secret"
    internal const val MEIZU_PUSH_APP_ID = "com.xd.meizu.push.app_id"
    internal const val MEIZU_PUSH_APP_KEY = "com.xd.meizu.push.app_key"

    /**
     * There is one slot: a later setNotificationCallback replaces the earlier callback, and
     * passing null stops forwarding.
     */
    private var notificationCallback: IAliPushCallback? = null

    fun setNotificationCallback(callback: IAliPushCallback?) {
        notificationCallback = callback
    }

    fun onNotificationOpened(title: String?, summary: String?, extraMap: Map<String, String>?) {
        XDLogger.i("Notification Callback onOpened: title=$title, summary=$summary, extraMap=$extraMap")
        // When no callback is set, the open event is only logged.
        notificationCallback?.onOpened(title, summary, extraMap)
    }

    /**
     * A notification's extra map as it comes in JSON; null or an invalid value gives a null map.
     */
    fun extraMapOf(json: String?): Map<String, String>? = json?.let {
        // Each top-level key is mapped through optString, so non-string values become their text
        // form. For example, {"a":1,"b":"x"} becomes {a=1, b=x}. Invalid JSON is logged and yields
        // null.
        runCatching {
            val jsonObject = JSONObject(it)
            jsonObject.keys().asSequence().associateWith { key -> jsonObject.optString(key) }
        }.onFailure { e -> XDLogger.w("AliPushSDKHelper extraMap error: ${e.message}") }
            .getOrNull()
    }

    /**
     * initialize Push SDK
     * @param applicationContext Application context
     */
    fun init(applicationContext: Context) {
        // A null config makes init return silently. A config with an empty key or secret also
        // returns, but validateAliPushConfig logs a warning first.
        val xdConfig = XDConfigManager.getInstance().getXdConfig()
        if (xdConfig != null) {
            if (!validateAliPushConfig(xdConfig.aliyunConfig)) {
                return
            }
            val aliAppKey = xdConfig.aliyunConfig.pushKeyAndroid
            val aliAppSecret = xdConfig.aliyunConfig.pushSecretAndroid
            initSdk(applicationContext, aliAppKey, aliAppSecret)
        }

    }

    /**
     * Register push service, and return device Id
     * @param applicationContext Application context
     * @return Single<String>
     */
    fun registerPush(applicationContext: Context): Single<String> {
        val xdConfig = XDConfigManager.getInstance().getXdConfig()
        // The config is checked before the Single is built, so missing config fails immediately
        // without calling into the push SDK.
        if (!validateAliPushConfig(xdConfig?.aliyunConfig)) {
            return Single.error(XDGError(60001, "registerPush failed, push config is empty"))
        }
        // Single.create defers the work until subscription, and each new subscription calls
        // register again.
        return Single.create { emitter ->
            try {
                val pushService = PushServiceFactory.getCloudPushService()
                // 调试环境下开启SDK日志
                if (EnvHelper.isLogDebuggable()) {
                    // SDK log level 1 is set only when the environment reports debuggable logging.
                    pushService.setLogLevel(1)
                }
                pushService.register(
                    applicationContext,
                    createCommonCallback("registerPush") { result, errorInfo ->
                        if (result == true) {
                            // The device id is read only after registration reports success. A
                            // null id is emitted as an empty string.
                            val deviceId =
                                PushServiceFactory.getCloudPushService().getDeviceId() ?: ""
                            emitter.safeOnSuccess(deviceId)
                        } else {
                            // The SDK's own error is used when one is provided; otherwise a
                            // generic 60001 error is emitted.
                            emitter.safeOnError(errorInfo ?: XDGError(60001, "registerPush failed"))
                        }
                    }
                )
            } catch (throwable: Throwable) {
                // A synchronous throw from getCloudPushService or register is turned into an error
                // on the Single, not thrown to the subscriber.
                emitter.safeOnError(throwable)
            }
        }
    }

    /**
     * turn off the push channel
     */
    fun turnOffPushChannel(callback: Callback<Boolean>?) {
        val xdConfig = XDConfigManager.getInstance().getXdConfig()
        if (!validateAliPushConfig(xdConfig?.aliyunConfig)) {
            callback?.onCallback(
                false,
                XDGError(60001, "turnOffPushChannel failed, push config is empty")
            )
            return
        }
        // createCommonCallback labels the callback with the action name before handing it to the
        // SDK.
        PushServiceFactory.getCloudPushService().turnOffPushChannel(createCommonCallback("turnOffPushChannel", callback))
    }

    /**
     * open a service push channel.
     * @param activity Activity
     * @param callback result callback
     */
    fun turnOnPushChannel(activity: Activity, callback: Callback<Boolean>?) {
        val xdConfig = XDConfigManager.getInstance().getXdConfig()
        if (!validateAliPushConfig(xdConfig?.aliyunConfig)) {
            callback?.onCallback(
                false,
                XDGError(60001, "turnOnPushChannel failed, push config is empty")
            )
            return
        }
        PushServiceFactory.getCloudPushService().turnOnPushChannel(createCommonCallback("turnOnPushChannel", callback))
    }

    /**
     * check Push Channel Status
     * @param callback result callback
     */
    fun checkPushChannelStatus(callback: Callback<Boolean>?) {
        val xdConfig = XDConfigManager.getInstance().getXdConfig()
        if (!validateAliPushConfig(xdConfig?.aliyunConfig)) {
            callback?.onCallback(
                false,
                XDGError(60001, "checkPushChannelStatus failed, push config is empty")
            )
            return
        }
        // A plain CommonCallback is used here because success must be interpreted. Only the
        // response "on" yields true. Any other value, for example "off", yields false with a 60001
        // error that includes the response.
        PushServiceFactory.getCloudPushService().checkPushChannelStatus(object : CommonCallback {
            override fun onSuccess(response: String?) {
                XDLogger.i("AliPushSDKHelper checkPushChannelStatus success: $response")
                if ("on" == response) {
                    callback?.onCallback(true, null)
                } else {
                    callback?.onCallback(
                        false,
                        XDGError(
                            60001,
                            "checkPushChannelStatus failed: response=$response"
                        )
                    )
                }
            }

            // SDK failure codes are folded into a single 60001 error, and the original code and
            // message are kept in its text.
            override fun onFailed(errorCode: String?, errorMessage: String?) {
                XDLogger.w("AliPushSDKHelper checkPushChannelStatus failed: $errorCode, $errorMessage")
                callback?.onCallback(
                    false,
                    XDGError(
                        60001,
                        "checkPushChannelStatus failed: errorCode=${errorCode}, errorMsg=${errorMessage}"
                    )
                )
            }
        })
    }

    /**
     * Get device Id
     */
    fun getDeviceId(): Single<String> {
        val xdConfig = XDConfigManager.getInstance().getXdConfig()
        if (!validateAliPushConfig(xdConfig?.aliyunConfig)) {
            return Single.error(XDGError(60001, "getDeviceId failed, push config is empty"))
        }
        // The id is read synchronously without registering first. A null id becomes an empty
        // string and is emitted at once.
        val deviceId = PushServiceFactory.getCloudPushService().deviceId ?: ""
        return Single.just(deviceId)
    }

    // == == == == == == == == == == == == == == == == == == ==
    // private
    // == == == == == == == == == == == == == == == == == == ==

    private fun validateAliPushConfig(aliyunConfig: AliyunConfig?): Boolean {
        // Both the key and the secret must be non-empty; a null config fails too. The warning
        // mentions auto-initialization even when an operation other than init calls this.
        if (aliyunConfig?.pushKeyAndroid.isNullOrEmpty() ||
            aliyunConfig?.pushSecretAndroid.isNullOrEmpty()) {
            XDLogger.w("Failed to auto initialize the Push SDK, push config is empty.")
            return false
        }
        return true
    }

    /**
     * 初始化SDK
     * initialize SDK
     * @param applicationContext Application context
     */
    private fun initSdk(
        applicationContext: Context,
        aliAppKey: String,
        aliAppSecret: String
    ) {
        val pushInitBuilder = PushInitConfig.Builder()
            .appKey(aliAppKey)
            .appSecret(aliAppSecret)
        // The Application is set on the builder only when the context is an Application. Otherwise
        // the config is built with the key and secret alone.
        if (applicationContext is Application) {
            pushInitBuilder.application(applicationContext)
        }
        PushServiceFactory.init(pushInitBuilder.build())

        // create Android channel base O
        val xdConfig = XDConfigManager.getInstance().getXdConfig()
        // let is called without a null-safe operator, so a null config or channel name reaches the
        // block and falls back to XD_CHANNEL_NAME.
        val channelName = xdConfig?.pushConfig?.getChannelName().let {
            if (it.isNullOrEmpty()) XD_CHANNEL_NAME else it
        }
        // The channel is created after PushServiceFactory.init and before the vendor services are
        // registered.
        NotificationUtility.createNotificationChannelAboveOreo(
            applicationContext,
            channelName
        )
        // initialize the third-party Push
        initThirdPush(applicationContext)
    }

    /**
     * 初始化第三方推送服务
     * initialize the third-party Push
     * @param applicationContext Application context
     */
    private fun initThirdPush(applicationContext: Context) {
        // If the meta-data cannot be read, the error is logged and every vendor registration below
        // is skipped.
        val applicationInfo = try {
            applicationContext.packageManager.getApplicationInfo(
                applicationContext.packageName,
                PackageManager.GET_META_DATA
            )
        } catch (e: Throwable) {
            XDLogger.w("AliPushSDKHelper get meta date error: ${e.message}")
            null
        }
        applicationInfo?.metaData?.also {
            // Huawei and Honor are registered only when the context is an Application, because
            // their constructors receive it after the smart cast.
            if (applicationContext is Application) {
                // init huawei push
                if (it.containsKey(HUAWEI_PUSH_APP_ID)) {
                    // Each vendor registration goes through registerAuxiliaryPushService, so an
                    // exception in one does not stop the vendors after it.
                    registerAuxiliaryPushService {
                        HuaweiPushRegistration(applicationContext)
                    }
                }

                // init honor push
                if (it.containsKey(HONOR_PUSH_APP_ID)) {
                    registerAuxiliaryPushService {
                        HonorPushRegistration(applicationContext)
                    }
                }
            }
            // vivo
            if (it.containsKey(VIVO_PUSH_APP_ID) && it.containsKey(VIVO_PUSH_API_KEY)) {
                registerAuxiliaryPushService {
                    VivoPushRegistration(applicationContext)
                }
            }
            // xiaomi push
            if (it.containsKey(MI_PUSH_APP_ID) && it.containsKey(MI_PUSH_APP_KEY)) {
                registerAuxiliaryPushService {
                    // Xiaomi, Oppo and Meizu also receive the meta-data bundle itself.
                    XiaomiPushRegistration(applicationContext, it)
                }
            }
            // oppo
            if (it.containsKey(OPPO_PUSH_APP_KEY) && it.containsKey(OPPO_PUSH_APP_SECRET)) {
                registerAuxiliaryPushService {
                    OppoPushRegistration(applicationContext, it)
                }
            }
            // meizu
            if (it.containsKey(MEIZU_PUSH_APP_ID) && it.containsKey(MEIZU_PUSH_APP_KEY)) {
                registerAuxiliaryPushService {
                    MeizuPushRegistration(applicationContext, it)
                }
            }
        }
    }

    /**
     * Exceptions are logged and swallowed, so a vendor that fails simply stays unregistered.
     */
    private fun registerAuxiliaryPushService(register: () -> Unit) {
        try {
            register()
        } catch (throwable: Throwable) {
            XDLogger.w("register push error: $throwable")
        }
    }

    /**
     * Strips one leading "id=" prefix. For example, "id=12345" gives "12345", "abc" stays
     * unchanged, and a missing key gives null. A value that is not stored as a string also gives
     * null from getString.
     */
    internal fun getMetaDataValue(metaDataBundle: Bundle, key: String): String? {
        val value = metaDataBundle.getString(key)
        return if (value?.startsWith("id=") == true) {
            value.replaceFirst("id=", "")
        } else {
            value
        }
    }

    /**
     * The default null callback allows a call without a caller to notify; this file always passes
     * an action label.
     */
    private fun createCommonCallback(action: String, callback: Callback<Boolean>? = null): CommonCallback {
        return AliPushCommonCallback(action, callback)
    }

}
