/*
 * Declares the payment backend's HTTP endpoints for Retrofit to implement, covering product SKU
 * lookup, order creation, payment-certificate upload, QR-code order status, repay orders and a
 * Google third-party config check. Each call returns an RxJava Single that emits one parsed
 * response or an error.
 */
package com.xd.intl.payment.api

import com.xd.intl.payment.data.dto.request.CheckGoogleThirdPartyParams
import com.xd.intl.payment.data.dto.response.GoogleThirdPartyConfig
import com.xd.intl.payment.data.dto.response.RepayOrdersResponse
import com.xd.intl.payment.entities.CheckPayParams
import com.xd.intl.payment.entities.CheckPayResult
import com.xd.intl.payment.entities.OrderStatusData
import com.xd.intl.payment.entities.ProductSkuInfo
import com.xd.intl.payment.entities.ScanQRCodeCheckPayParams
import com.xd.intl.payment.entities.SubmitOrderResult
import com.xd.intl.payment.entities.UploadCertificateParams
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PaymentApi {

    /**
     * A null region is left out of the URL by Retrofit, so the request then carries only the skus
     * parameter.
     */
    @GET("/payment/product/v1/query/game/skus")
    fun queryGameProductSkuInfo(
        @Query("skus") skuCodes: String,
        @Query("region") country: String?
    ): Single<List<ProductSkuInfo>>

    @GET("/payment/product/v2/query/game/skus")
    fun queryGameProductSkuInfoV2(
        @Query("skus") skuCodes: String
    ): Single<List<ProductSkuInfo>>

    /**
     * Posts to the same path as createScanQRCodeOrder; the two differ only in body type and in how
     * the reply is wrapped.
     */
    @POST("/trade/v1/client/createOrder")
    fun createInternalOrder(@Body payParams: CheckPayParams): Single<CheckPayResult>

    @POST("/callback/v1/client/pay/notify")
    fun uploadPayCertificate(@Body payParams: UploadCertificateParams): Single<SubmitOrderResult>

    /**
     * Wrapping the body in Response delivers a non-2xx reply as a success value, so the caller
     * must check the status itself, while the other methods signal such replies as errors.
     */
    @POST("/trade/v1/client/createOrder")
    fun createScanQRCodeOrder(@Body payParams: ScanQRCodeCheckPayParams): Single<Response<CheckPayResult>>

    /**
     * appId and tradeNo are put into the URL path, URL-encoded by Retrofit by default.
     */
    @GET("/order/v1/web/{appId}/{tradeNo}")
    fun queryScanQRCodeOrderStatus(
        @Path("appId") appId: String,
        @Path("tradeNo") tradeNo: String
    ): Single<OrderStatusData>

    @GET("/order/v1/user/repayOrders")
    fun fetchRepayOrders(@Query("userId") userId: String): Single<RepayOrdersResponse>

    @POST("/payment/config/v1/google/thirdParty")
    fun checkGoogleThirdPartyStatus(@Body params: CheckGoogleThirdPartyParams): Single<GoogleThirdPartyConfig>
}
