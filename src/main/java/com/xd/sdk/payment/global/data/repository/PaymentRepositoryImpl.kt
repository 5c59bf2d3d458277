/*
 * Implements PaymentRepository by forwarding each call to the matching PaymentApiManager function.
 * Parameters and trace pass through unchanged, and its Single is returned as is, so this layer
 * adds no caching, mapping, retry or error handling.
 */
package com.xd.sdk.payment.global.data.repository

import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.payment.data.dto.request.CheckGoogleThirdPartyParams
import com.xd.intl.payment.data.dto.response.GoogleThirdPartyConfig
import com.xd.intl.payment.entities.CheckPayParams
import com.xd.intl.payment.entities.CheckPayResult
import com.xd.intl.payment.entities.SubmitOrderResult
import com.xd.intl.payment.entities.UploadCertificateParams
import com.xd.intl.payment.utils.PaymentApiManager
import io.reactivex.Single

/**
 * Has no fields, so any instance behaves the same as any other.
 */
class PaymentRepositoryImpl : PaymentRepository {
    override fun createInternalOrder(
        params: CheckPayParams,
        trace: PaymentLogTrace
    ): Single<CheckPayResult> {
        // Errors raised by the API call reach the subscriber exactly as PaymentApiManager emits
        // them.
        return PaymentApiManager.createInternalOrder(
            params,
            trace
        )
    }

    override fun uploadPayCertificate(
        params: UploadCertificateParams,
        trace: PaymentLogTrace
    ): Single<SubmitOrderResult> {
        return PaymentApiManager.uploadPayCertificate(
            params,
            trace
        )
    }

    override fun checkGoogleThirdPartyStatus(
        params: CheckGoogleThirdPartyParams,
        trace: PaymentLogTrace
    ): Single<GoogleThirdPartyConfig> {
        // Forwards to checkGoogleThirdPartyStatus in the same way as the other two methods.
        return PaymentApiManager.checkGoogleThirdPartyStatus(params, trace)
    }
}
