package com.xd.intl.common.cct

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.xd.intl.common.scheme.SchemeDispatcher

object CustomTabUtils {

    /**
     * Asks the browser to open the page as a Custom Tab (a browser screen inside the game's task).
     * A browser without Custom Tabs ignores it and opens the page normally.
     */
    private const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"

    private const val THIRD_PARTY_PAYMENT_PATH = "/thirdPartyPayment"

    /**
     * Where the web payment page sends the user back to when done:
     * xd.game.<package>://xd.web.dispatcher/thirdPartyPayment. SchemeDispatcherActivity receives
     * it and ThirdPartyPaymentSchemeHandler hands it to WebFuncCustomTabActivity.
     */
    @JvmStatic
    fun getCCTRedirectUrl(): String = Uri.Builder()
        .scheme(SchemeDispatcher.commonScheme)
        .authority(SchemeDispatcher.COMMON_SCHEME_HOST)
        .path(THIRD_PARTY_PAYMENT_PATH)
        .build()
        .toString()

    @JvmStatic
    fun buildCustomTabIntent(url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        putExtras(Bundle().apply { putBinder(EXTRA_CUSTOM_TABS_SESSION, null) })
    }
}
