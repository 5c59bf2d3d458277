package com.xd.intl.common.net

import com.xd.intl.common.data.model.DevicePreferencesConfig
import io.reactivex.Single

object CommonApiManager {

    /**
     * Sends the push channel and token so the server can reach this device.
     */
    @JvmStatic
    fun updateDevicePreferences(config: DevicePreferencesConfig): Single<Any> {
        return Api.getInstance().getCommonApiService().updateDevicePreferences(config)
    }
}
