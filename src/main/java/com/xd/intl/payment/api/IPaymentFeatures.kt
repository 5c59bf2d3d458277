package com.xd.intl.payment.api

import android.app.Activity
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.entities.XDGPendingPurchase

/**
 * Declared internal, so only code in this module can implement or call these Google Play payment
 * operations.
 */
internal interface IPaymentFeatures {

    /**
     * 根据传入的参数，调用Google支付
     * @param activity 上下文
     * @param paymentParams 调用Google支付所需的参数
     * @param paymentLogTrace 支付的日志跟踪会话对象
     * @param paymentCallBack 支付回调
     */
    fun payWithParams(
        activity: Activity,
        paymentParams: PaymentParams,
        paymentLogTrace: PaymentLogTrace,
        paymentCallBack: XDGPaymentCallback<Any>
    )

    /**
     * 根据传入的一组商品参数，查询Google商品详情
     * @param productIds 商品Id
     * @param googleProductDetailsCallback 查询响应回调
     */
    fun queryWithProductIds(
        productIds: List<String>?,
        googleProductDetailsCallback: XDGPaymentCallback<List<GoogleProductDetails>>
    )

    /**
     * 查询当前账号下的预发货Google商品订单
     * @param pendingPurchaseCallback Google预发货订单响应回调
     */
    fun queryPromotionPurchases(pendingPurchaseCallback: XDGPaymentCallback<List<XDGPendingPurchase>>)

    /**
     * 获取订单状态以处理指定的预发货商品
     * @param promotionPurchaseActivity 处理促销订单的上下文
     * @param paymentParams 处理单次促销订单所需的信息参数
     * @param loggerTrace 调用日志跟踪记录
     * @param pendingPurchaseCallback　预发货订单状态响应回调
     */
    fun handlePromotionPurchases(
        promotionPurchaseActivity: Activity,
        paymentParams: PaymentParams,
        loggerTrace: PaymentLogTrace,
        pendingPurchaseCallback: XDGPaymentCallback<Any>
    )

    /**
     * 展示Google商品的退款流程页面
     * @param refundPurchaseActivity 上下文
     * @param purchaserFlowCallback 退款流程相关回调
     */
    fun checkRefundStatusWithUI(
        refundPurchaseActivity: Activity,
        purchaserFlowCallback: XDGPaymentCallback<Any>
    )

}
