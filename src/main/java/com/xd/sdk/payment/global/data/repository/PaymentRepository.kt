/*
 * Server-side payment steps: creating an internal order, uploading a payment certificate, and
 * checking Google third-party payment status. Each step is a Single that yields one result or an
 * error, and each takes a PaymentLogTrace alongside its parameters.
 */
package com.xd.sdk.payment.global.data.repository

import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.payment.data.dto.request.CheckGoogleThirdPartyParams
import com.xd.intl.payment.data.dto.response.GoogleThirdPartyConfig
import com.xd.intl.payment.entities.CheckPayParams
import com.xd.intl.payment.entities.CheckPayResult
import com.xd.intl.payment.entities.SubmitOrderResult
import com.xd.intl.payment.entities.UploadCertificateParams
import io.reactivex.Single

interface PaymentRepository {

    /**
     * Returns a CheckPayResult built from the given CheckPayParams.
     */
    fun createInternalOrder(
        params: CheckPayParams,
        trace: PaymentLogTrace,
    ): Single<CheckPayResult>

    fun uploadPayCertificate(
        params: UploadCertificateParams,
        trace: PaymentLogTrace,
    ): Single<SubmitOrderResult>

    fun checkGoogleThirdPartyStatus(
        params: CheckGoogleThirdPartyParams,
        trace: PaymentLogTrace,
    ): Single<GoogleThirdPartyConfig>
}
