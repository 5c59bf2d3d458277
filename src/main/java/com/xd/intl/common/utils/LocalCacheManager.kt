package com.xd.intl.common.utils

import android.content.Context
import android.content.SharedPreferences
import com.xd.intl.common.bean.XDGRegionInfo
import com.xd.intl.common.config.XDGServerConfig

/**
 * The SDK's small on-device cache, one SharedPreferences file. Objects are stored as Gson JSON, so
 * a cache written by an older model simply reads back with the fields it still has.
 */
object LocalCacheManager {

    private const val PREFS_NAME = "xd_sdk_local_cache"
    private const val KEY_REGION_INFO = "region_info"
    private const val KEY_SERVER_CONFIG = "server_config"
    private const val KEY_GAME_LAUNCH_TIME_FIRST = "game_launch_time_first"
    private const val KEY_USER_SELECTED_PAY_TYPE = "user_selected_pay_type"
    private const val KEY_AGREEMENT_SIGNED = "agreement_signed"

    private fun prefs(): SharedPreferences =
        LifeUtil.getApp().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun getRegionInfoCache(): XDGRegionInfo? =
        GsonUtils.json2Obj(prefs().getString(KEY_REGION_INFO, null), XDGRegionInfo::class.java)

    @JvmStatic
    fun saveRegionInfo(regionInfo: XDGRegionInfo) {
        prefs().edit().putString(KEY_REGION_INFO, GsonUtils.obj2Json(regionInfo)).apply()
    }

    /**
     * Only the first launch is kept; later calls leave it unchanged.
     */
    @JvmStatic
    fun initGameLaunchTimeFirst() {
        val prefs = prefs()
        if (!prefs.contains(KEY_GAME_LAUNCH_TIME_FIRST)) {
            prefs.edit().putLong(KEY_GAME_LAUNCH_TIME_FIRST, System.currentTimeMillis()).apply()
        }
    }

    @JvmStatic
    fun getServerConfigCache(): XDGServerConfig? =
        GsonUtils.json2Obj(prefs().getString(KEY_SERVER_CONFIG, null), XDGServerConfig::class.java)

    @JvmStatic
    fun saveServerConfig(serverConfig: XDGServerConfig) {
        prefs().edit().putString(KEY_SERVER_CONFIG, GsonUtils.obj2Json(serverConfig)).apply()
    }

    /**
     * The channel names are the pay tasks' ("Alipay", "WeChatPay", "CloudQuickPay"), which the
     * checkout dialog compares with its display types.
     */
    @JvmStatic
    fun saveUserSelectedPayType(channel: String) {
        prefs().edit().putString(KEY_USER_SELECTED_PAY_TYPE, channel).apply()
    }

    @JvmStatic
    fun getLastUserSelectedPayType(): String? = prefs().getString(KEY_USER_SELECTED_PAY_TYPE, null)

    @JvmStatic
    fun isAgreementSigned(): Boolean = prefs().getBoolean(KEY_AGREEMENT_SIGNED, false)

    @JvmStatic
    fun saveAgreementSigned() {
        prefs().edit().putBoolean(KEY_AGREEMENT_SIGNED, true).apply()
    }
}
