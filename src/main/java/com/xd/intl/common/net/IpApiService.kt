package com.xd.intl.common.net

import com.xd.intl.common.IpAreaResponse
import io.reactivex.Single
import retrofit2.http.GET

interface IpApiService {

    /**
     * The area of the caller's IP address, as the server sees it.
     */
    @GET("/ip/v1/area")
    fun getAreaInformation(): Single<IpAreaResponse>
}
