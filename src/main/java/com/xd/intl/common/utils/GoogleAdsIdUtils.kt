package com.xd.intl.common.utils

import android.content.Context
import io.reactivex.Single

object GoogleAdsIdUtils {

    /**
     * Reads the Google Advertising ID through the host's play-services-ads-identifier library,
     * which the SDK does not bundle; without it the Single fails. The lookup blocks, so it must be
     * subscribed off the main thread.
     */
    @JvmStatic
    fun fetchGoogleAdsIdAsync(context: Context): Single<String> = Single.fromCallable {
        val info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            .getMethod("getAdvertisingIdInfo", Context::class.java)
            .invoke(null, context.applicationContext)
            ?: throw IllegalStateException("no advertising id info")
        info.javaClass.getMethod("getId").invoke(info) as? String ?: ""
    }
}
