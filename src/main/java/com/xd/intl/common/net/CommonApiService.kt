package com.xd.intl.common.net

import com.xd.intl.common.config.XDGServerConfig
import com.xd.intl.common.data.model.DevicePreferencesConfig
import com.xd.intl.common.entities.UploadConfigWrapper
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The game is identified by the client_id query parameter that Api adds to every request. The
 * POST calls ignore the reply's content but need a JSON body (e.g. {}) to succeed.
 */
interface CommonApiService {

    @GET("/config/v1/client/tds-core")
    fun fetchTDSCoreConfig(): Single<XDGServerConfig>

    @POST("/config/v1/client/upload")
    fun uploadConfig(@Body wrapper: UploadConfigWrapper): Single<Any>

    @POST("/device/v1/preferences")
    fun updateDevicePreferences(@Body config: DevicePreferencesConfig): Single<Any>
}
