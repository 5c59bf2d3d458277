/*
 * Marks the three outcomes of a certificate upload: success, still processing, or failure.
 */
package com.xd.sdk.payment.global.domain.processor

/**
 * 证书上传结果。
 */
internal interface CertificateUploadResult {
    object SUCCESS : CertificateUploadResult
    object PROCESSING : CertificateUploadResult
    object FAILED : CertificateUploadResult
}
