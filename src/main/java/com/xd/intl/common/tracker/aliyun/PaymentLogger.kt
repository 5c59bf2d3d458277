/*
 * Turns each step of a payment flow into a cloud log event. Every public method first gets a fresh
 * property set from generateCloudLogProperties, which fills the shared fields from the trace and
 * the current session region. Some methods then add or set again fields of their own, after those
 * base fields. The method hands the set to logEvent, which stamps a logid and the event name,
 * forwards it to CloudLogHelper and writes a short info line through XDLogger. Callers may pass a
 * null trace, in which case the trace-derived fields are sent as empty strings.
 */
package com.xd.intl.common.tracker.aliyun

import android.content.pm.ResolveInfo
import android.text.TextUtils
import com.xd.intl.common.utils.CurrentSessionDataManager
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.XDLogger

object PaymentLogger {

    /**
     * Written as the "tag" property of every event, ahead of all other fields.
     */
    private const val LOG_TAG = "sdkcharge"

    @JvmStatic
    val instance: PaymentLogger
        get() = this

    @JvmStatic
    @Volatile
    var activeWebTrace: PaymentLogTrace? = null

    /**
     * Read on each event, so pick_country follows the current session region. With no region
     * info, pick_country is an empty string.
     */
    private val currentSelectedRegion: String
        get() = CurrentSessionDataManager.getInstance().curSessionRegionInfo?.countryCode ?: ""

    @JvmStatic
    fun logPaymentRequest(trace: PaymentLogTrace?) {
        // The debug line is printed only when EnvHelper allows debug logging; with a null trace
        // the string template prints "null" as the id.
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("paymentStart call: ${trace?.eventSessionId}")
        }
        logEvent(trace, "sdkcharge_request", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun restoreTip(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_restore_tip", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun restoreStart(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_restore_start", generateCloudLogProperties(trace))
    }

    /**
     * pick_channel is an extra field; pay_channel still comes from the trace, so both the trace
     * channel and the picked one are sent.
     */
    @JvmStatic
    fun changePayChannel(trace: PaymentLogTrace?, pickChannel: String) {
        val props = generateCloudLogProperties(trace)
        props.set("pick_channel", pickChannel)
        logEvent(trace, "sdkcharge_change_pay_channel", props)
    }

    @JvmStatic
    fun checkThird(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_check_third", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun checkThirdFailed(trace: PaymentLogTrace?, reason: String?) {
        val props = generateCloudLogProperties(trace)
        // A null reason becomes "", and logEvent then leaves the reason out of its local info
        // line, because TextUtils.isEmpty treats "" as empty.
        props.set("reason", reason.orEmpty())
        logEvent(trace, "sdkcharge_check_third_fail", props)
    }

    @JvmStatic
    fun openWeb(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_open_web", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun createOrder(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_order_request", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun orderCreateSuccess(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_order_create_success", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun orderCreateFailed(trace: PaymentLogTrace?, statusCode: String, reason: String?) {
        val props = generateCloudLogProperties(trace)
        props.set("status", statusCode)
        props.set("reason", reason.orEmpty())
        logEvent(trace, "sdkcharge_order_create_fail", props)
    }

    /**
     * Sends the same event name as createOrder, but pick_country, pay_type and pay_channel are set
     * again from the arguments, after the trace and session values. A null argument is sent as "".
     */
    @JvmStatic
    fun logWebCreateOrder(
        trace: PaymentLogTrace?,
        payType: String?,
        payChannel: String?,
        pickRegion: String?
    ) {
        val props = generateCloudLogProperties(trace)
        props.set("pick_country", pickRegion.orEmpty())
        props.set("pay_type", payType.orEmpty())
        props.set("pay_channel", payChannel.orEmpty())
        logEvent(trace, "sdkcharge_order_request", props)
    }

    @JvmStatic
    fun logWebOrderCreateSuccess(
        trace: PaymentLogTrace?,
        payType: String?,
        payChannel: String?,
        pickRegion: String?
    ) {
        val props = generateCloudLogProperties(trace)
        props.set("pick_country", pickRegion.orEmpty())
        props.set("pay_type", payType.orEmpty())
        props.set("pay_channel", payChannel.orEmpty())
        logEvent(trace, "sdkcharge_order_create_success", props)
    }

    @JvmStatic
    fun logWebOrderCreateFailed(
        trace: PaymentLogTrace?,
        payType: String?,
        payChannel: String?,
        pickRegion: String?,
        reason: String?
    ) {
        val props = generateCloudLogProperties(trace)
        // No status code is passed in for web order failures, so status is always sent as an empty
        // string.
        props.set("status", "")
        props.set("pick_country", pickRegion.orEmpty())
        props.set("pay_type", payType.orEmpty())
        props.set("pay_channel", payChannel.orEmpty())
        props.set("reason", reason.orEmpty())
        logEvent(trace, "sdkcharge_order_create_fail", props)
    }

    @JvmStatic
    fun callPaymentPage(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_ask_pay_period", generateCloudLogProperties(trace))
    }

    /**
     * Records which activity handled the payment page. Each nested level is read only when its
     * parent is non-null, so a null resolveInfo sends the event with just the base fields. Null
     * names are sent as "".
     */
    @JvmStatic
    fun callCCTPageInfo(trace: PaymentLogTrace?, resolveInfo: ResolveInfo?) {
        val props = generateCloudLogProperties(trace)

        if (resolveInfo != null) {
            props.set("resolve_info", resolveInfo.toString())

            val activityInfo = resolveInfo.activityInfo
            if (activityInfo != null) {
                props.set("activity_info", activityInfo.toString())
                props.set("activity_name", activityInfo.name ?: "")
                props.set("activity_package_name", activityInfo.packageName ?: "")

                val applicationInfo = activityInfo.applicationInfo
                if (applicationInfo != null) {
                    props.set("app_info", applicationInfo.toString())
                    props.set("app_name", applicationInfo.name ?: "")
                    props.set("app_package_name", applicationInfo.packageName ?: "")
                }

                // Label loading runs only when activityInfo is non-null. Any exception it throws
                // is swallowed, so the event is still sent, just without app_label_name.
                try {
                    // The label comes from the package manager of the app context returned by
                    // LifeUtil.getApp().
                    val labelName: CharSequence = resolveInfo.loadLabel(LifeUtil.getApp().packageManager)
                    props.set("app_label_name", labelName.toString())
                } catch (_: Exception) {
                }
            }
        }

        logEvent(trace, "sdkcharge_ask_cct_page_info", props)
    }

    @JvmStatic
    fun cancelByCreateDirectly(trace: PaymentLogTrace?) {
        logEvent(
            trace,
            "sdkcharge_cancel_by_create_direct_from_scheme_page",
            generateCloudLogProperties(trace)
        )
    }

    @JvmStatic
    fun cancelByNoActivityException(trace: PaymentLogTrace?, paymentUrl: String?) {
        val props = generateCloudLogProperties(trace)
        // A null paymentUrl is sent as "".
        props.set("url", paymentUrl.orEmpty())
        logEvent(trace, "sdkcharge_cancel_by_no_cct_support_exception", props)
    }

    @JvmStatic
    fun refreshByReceivedBroadcast(trace: PaymentLogTrace?, extraUrl: String?) {
        val props = generateCloudLogProperties(trace)
        props.set("extra_url", extraUrl.orEmpty())
        logEvent(trace, "sdkcharge_refresh_by_received_broadcast", props)
    }

    @JvmStatic
    fun webPaymentCancelByResume(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_cct_pay_cancel_on_resume", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun receivedWebSchemeData(trace: PaymentLogTrace?, extraUrl: String?) {
        val props = generateCloudLogProperties(trace)
        props.set("extra_url", extraUrl.orEmpty())
        logEvent(trace, "sdkcharge_cct_received_scheme_data", props)
    }

    @JvmStatic
    fun clickWebPayBack(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_click_back", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun receivePurchaseToken(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_payment_issue", generateCloudLogProperties(trace))
    }

    /**
     * product_id, order_id and payment_order_id are set again from the non-null arguments, after
     * generateCloudLogProperties filled them from the trace.
     */
    @JvmStatic
    fun uploadPurchaseToken(
        trace: PaymentLogTrace?,
        productId: String,
        tradeNo: String,
        bankTradeNo: String
    ) {
        val props = generateCloudLogProperties(trace)
        props.set("product_id", productId)
        props.set("order_id", tradeNo)
        props.set("payment_order_id", bankTradeNo)
        logEvent(trace, "sdkcharge_receipt_report", props)
    }

    @JvmStatic
    fun uploadPurchaseTokenSuccess(
        trace: PaymentLogTrace?,
        productId: String,
        tradeNo: String,
        bankTradeNo: String
    ) {
        val props = generateCloudLogProperties(trace)
        props.set("product_id", productId)
        props.set("order_id", tradeNo)
        props.set("payment_order_id", bankTradeNo)
        logEvent(trace, "sdkcharge_payment_upload_success", props)
    }

    /**
     * Carries the same three ids as the upload start and success events, plus status and reason,
     * so the three events can be matched by order.
     */
    @JvmStatic
    fun uploadPurchaseTokenFailed(
        trace: PaymentLogTrace?,
        productId: String,
        tradeNo: String,
        bankTradeNo: String,
        statusCode: String,
        reason: String?
    ) {
        val props = generateCloudLogProperties(trace)
        props.set("product_id", productId)
        props.set("order_id", tradeNo)
        props.set("payment_order_id", bankTradeNo)
        props.set("status", statusCode)
        props.set("reason", reason.orEmpty())
        logEvent(trace, "sdkcharge_payment_upload_fail", props)
    }

    /**
     * Unlike the upload methods, bankTradeNo may be null here and in the other consume methods;
     * null is sent as "".
     */
    @JvmStatic
    fun startConsumePurchase(
        trace: PaymentLogTrace?,
        productId: String,
        tradeNo: String,
        bankTradeNo: String?
    ) {
        val props = generateCloudLogProperties(trace)
        props.set("product_id", productId)
        props.set("order_id", tradeNo)
        props.set("payment_order_id", bankTradeNo.orEmpty())
        logEvent(trace, "sdkcharge_payment_consume_start", props)
    }

    @JvmStatic
    fun consumePurchaseSuccess(
        trace: PaymentLogTrace?,
        productId: String,
        tradeNo: String,
        bankTradeNo: String?
    ) {
        val props = generateCloudLogProperties(trace)
        props.set("product_id", productId)
        props.set("order_id", tradeNo)
        props.set("payment_order_id", bankTradeNo.orEmpty())
        logEvent(trace, "sdkcharge_payment_consume_success", props)
    }

    @JvmStatic
    fun consumePurchaseFailed(
        trace: PaymentLogTrace?,
        productId: String,
        tradeNo: String,
        bankTradeNo: String?,
        reason: String?
    ) {
        val props = generateCloudLogProperties(trace)
        props.set("product_id", productId)
        props.set("order_id", tradeNo)
        props.set("payment_order_id", bankTradeNo.orEmpty())
        props.set("reason", reason.orEmpty())
        logEvent(trace, "sdkcharge_payment_consume_fail", props)
    }

    @JvmStatic
    fun paymentComplete(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_done", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun paymentFailed(trace: PaymentLogTrace?, statusCode: String, reason: String?) {
        val props = generateCloudLogProperties(trace)
        props.set("status", statusCode)
        props.set("reason", reason.orEmpty())
        logEvent(trace, "sdkcharge_fail", props)
    }

    @JvmStatic
    fun pendingPurchaseStart(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_pending_purchase_start", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun pendingPurchaseEnd(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_pending_purchase_end", generateCloudLogProperties(trace))
    }

    /**
     * index and total are sent as decimal strings; for example, index 2 of total 5 gives
     * pending_index "2" and pending_total "5".
     */
    @JvmStatic
    fun pendingPurchaseProcess(
        trace: PaymentLogTrace?,
        pendingProductId: String,
        index: Int,
        total: Int
    ) {
        val props = generateCloudLogProperties(trace)
        props.set("pending_product_id", pendingProductId)
        props.set("pending_index", index.toString())
        props.set("pending_total", total.toString())
        logEvent(trace, "sdkcharge_pending_purchase_process", props)
    }

    @JvmStatic
    fun pendingPurchaseFailed(trace: PaymentLogTrace?, reason: String?) {
        val props = generateCloudLogProperties(trace)
        props.set("reason", reason.orEmpty())
        logEvent(trace, "sdkcharge_pending_purchase_fail", props)
    }

    @JvmStatic
    fun repayStart(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_repay_start", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun lostOrderSupplyStart(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_lost_order_start", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun lostOrderSupplyMatched(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_lost_order_matched", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun lostOrderSupplyNotFound(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_lost_order_not_found", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun promotionExchangeStart(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_promotion_exchange_start", generateCloudLogProperties(trace))
    }

    @JvmStatic
    fun promotionPurchaseRestoreStart(trace: PaymentLogTrace?) {
        logEvent(trace, "sdkcharge_promotion_restore_start", generateCloudLogProperties(trace))
    }

    /**
     * Every public method funnels through here, so logid and name are always set last, after all
     * event-specific fields.
     */
    private fun logEvent(
        trace: PaymentLogTrace?,
        eventName: String,
        props: CloudLogProperties
    ) {
        val eventSessionId = trace?.eventSessionId.orEmpty()

        // logid joins session id, event name and current epoch milliseconds with no separator.
        // Session "abc" and sdkcharge_done at 1700000000000 give "abcsdkcharge_done1700000000000".
        // With a null trace it starts with the event name. Two same-named events of one session in
        // the same millisecond get the same logid.
        props.set("logid", eventSessionId + eventName + System.currentTimeMillis())
        props.set("name", eventName)

        // The event is forwarded before the local line is built, so a failure while reading reason
        // below cannot stop the cloud event.
        CloudLogHelper.logEvent(props)

        val sb = StringBuilder("send log event : $eventName, -- $eventSessionId")
        // Any exception from reading reason is ignored, so the info line is still written, just
        // without the reason part.
        try {
            val reason = props.getString("reason")
            if (!TextUtils.isEmpty(reason)) {
                sb.append(", reason: ").append(reason)
            }
        } catch (_: Exception) {
        }

        // Written at info level regardless of EnvHelper.isLogDebuggable, unlike the debug line in
        // logPaymentRequest.
        XDLogger.i(sb.toString())
    }

    /**
     * Builds a new property set on each call, so fields added for one event never carry over to
     * the next. A null trace sends every trace-derived field as "". pick_country is read from the
     * session region at call time, so a region change shows up on the next event.
     */
    private fun generateCloudLogProperties(trace: PaymentLogTrace?): CloudLogProperties {
        val props = CloudLogProperties()
        props.set("tag", LOG_TAG)
        props.set("event_session_id", trace?.eventSessionId.orEmpty())
        props.set("product_id", trace?.productId.orEmpty())
        props.set("order_id", trace?.tradeNo.orEmpty())
        props.set("payment_order_id", trace?.bankTradeNo.orEmpty())
        props.set("pay_platform", trace?.paymentPlatform.orEmpty())
        props.set("pay_type", trace?.paymentType.orEmpty())
        props.set("pay_channel", trace?.paymentChannel.orEmpty())
        // The web order methods set pick_country again with their own pickRegion argument after
        // this.
        props.set("pick_country", currentSelectedRegion)
        return props
    }
}
