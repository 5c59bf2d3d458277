package com.xd.intl.common.utils

import android.app.Activity
import com.tds.tapdb.sdk.TapDB
import com.xd.intl.common.XDConfig
import org.json.JSONObject

/**
 * Bridge to the TapTap side: TapDB analytics and the runtime the game runs in. TapSDK itself
 * (login, UI) is not part of this project, so its language and init are only recorded in the log.
 */
object TapSDKHelper {

    @JvmStatic
    fun setupTapSDKLanguage(lang: Int) {
        XDLogger.i("TapSDK language: $lang")
    }

    @JvmStatic
    fun initTapSDK(activity: Activity, tapSdkConfig: XDConfig.TapSdkConfig?) {
        XDLogger.i("TapSDK init, client id: ${tapSdkConfig?.clientId}")
    }

    /**
     * properties are TapDB's custom device properties (e.g. the tdid under the configured key).
     */
    @JvmStatic
    fun initTapDB(
        activity: Activity,
        clientId: String?,
        channel: String?,
        gameVersion: String,
        isCN: Boolean,
        properties: JSONObject
    ) {
        if (clientId.isNullOrEmpty()) {
            XDLogger.w("initTapDB skipped: TapSDK client id is empty")
            return
        }
        TapDB.init(activity.applicationContext, clientId, channel.orEmpty(), gameVersion, isCN, properties)
    }

    /**
     * Cloud play streams the game from a server; no cloud runtime is bundled, so never.
     */
    @JvmStatic
    fun isRunInCloud(): Boolean = false

    /**
     * The sandbox runs the game inside the TapTap app; no sandbox runtime is bundled, so never.
     */
    @JvmStatic
    fun isRunInSandbox(): Boolean = false
}
