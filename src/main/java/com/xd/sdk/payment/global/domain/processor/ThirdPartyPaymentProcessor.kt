/*
 * Wraps a web-page payment in a Single that opens the URL over the activity. When the page
 * returns, it emits one ThirdPartyResult built from the returned parameters. Null parameters or
 * unrecognised values count as a cancel.
 */
package com.xd.sdk.payment.global.domain.processor

import android.app.Activity
import com.android.billingclient.api.ProductDetails
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.web.WebRequest
import com.xd.intl.web.bean.WebParams
import io.reactivex.Single

/**
 * 打开第三方支付网页，等待用户返回并判断下一步。
 */
class ThirdPartyPaymentProcessor {

    fun process(
        activity: Activity,
        url: String,
        productDetails: ProductDetails
    ): Single<ThirdPartyResult> {
        return Single.create { emitter ->
            XDLogger.i("ThirdPartyPayment: open web url=${url}")
            val webParams = WebParams.newBuilder()
                .activity(activity)
                .url(url)
                .build()
            WebRequest.openWebPage(
                webParams
            ) { _, payParams ->
                if (emitter.isDisposed) return@openWebPage
                val result = when {
                    // The value must equal the Boolean true; a String "true" falls through. This
                    // key is checked first, so if both keys are set the flow returns to Billing
                    // rather than reporting success.
                    payParams?.get("continuePay") == true -> {
                        XDLogger.i("ThirdPartyPayment: user continue with Google Pay")
                        ThirdPartyResult.ContinueWithBilling(productDetails)
                    }

                    payParams?.get("state") == "success" -> {
                        XDLogger.i("ThirdPartyPayment: pay success in web")
                        ThirdPartyResult.PaymentSuccess
                    }

                    else -> {
                        XDLogger.i("ThirdPartyPayment: user cancel or close")
                        ThirdPartyResult.UserCanceled
                    }
                }
                emitter.onSuccess(result)
            }
        }
    }
}
