package com.xd.intl.common.utils

import android.content.Context
import android.telephony.TelephonyManager
import com.xd.intl.common.bean.XDGRegionInfo
import java.util.Locale

object LocationUtils {

    /**
     * The offline guess at the user's region: the SIM's country, else the locale's. Country codes
     * are upper case, e.g. "US".
     */
    @JvmStatic
    fun getLocalLocationParam(context: Context): XDGRegionInfo {
        val simCountry = runCatching {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simCountryIso
        }.getOrNull()
        val country = if (simCountry.isNullOrEmpty()) Locale.getDefault().country else simCountry
        return XDGRegionInfo(countryCode = country.uppercase(Locale.ROOT))
    }
}
