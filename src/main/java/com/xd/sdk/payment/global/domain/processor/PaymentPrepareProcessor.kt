/*
 * Turns a payment session into a PrepareResult by chaining RxJava Singles: look up product
 * details, read the billing config's country code, ask the backend whether third-party payment
 * applies, then either hand back a third-party URL or create an internal order and search for an
 * unconsumed purchase. Failures in the billing-config and third-party steps are logged and
 * replaced by fallbacks. Failures in the product lookup, order creation or purchase query end the
 * Single with an error. The standard branch writes the returned trade number into
 * session.orderContext.orderId before the purchase search runs.
 */
package com.xd.sdk.payment.global.domain.processor

import android.text.TextUtils
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.TapSDKHelper
import com.xd.intl.common.utils.WeChatUtils
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.payment.data.dto.request.CheckGoogleThirdPartyParams
import com.xd.intl.payment.data.dto.request.ThirdPartyExtraParams
import com.xd.intl.payment.data.dto.request.ThirdPartyUrlParams
import com.xd.intl.payment.data.dto.response.GoogleThirdPartyConfig
import com.xd.intl.payment.entities.CheckPayParams
import com.xd.intl.payment.scheme.ThirdPartyPaymentSchemeHandler
import com.xd.sdk.payment.global.data.repository.BillingRepository
import com.xd.sdk.payment.global.data.repository.PaymentRepository
import com.xd.sdk.payment.global.internal.PaymentSession
import com.xd.sdk.payment.global.model.BillingException
import com.xd.sdk.payment.global.model.ProductPriceInfo
import io.reactivex.Single

/**
 * 支付准备阶段处理器。
 * 负责：查询商品详情 → 获取计费配置 → 第三方支付前置检查 → 创建内部订单 → 查找可消耗商品决定走促销还是标准计费流程。
 */
class PaymentPrepareProcessor(
    private val billingRepository: BillingRepository,
    private val paymentRepository: PaymentRepository
) {

    /**
     * 准备支付：查询商品详情、获取计费配置、第三方支付前置检查、创建内部订单、查找可消耗商品。
     *
     * @param session 支付会话上下文
     * @param productType 商品类型
     * @return Single 包含可继续启动计费流程的准备结果
     */
    fun process(session: PaymentSession, productType: String): Single<PrepareResult> {
        // The id is read once and used to match both the unfetched list and the details list.
        val productId = session.productId

        return billingRepository.queryProductDetailsAsync(listOf(productId), productType)
            .map { prodResult ->
                // 检查未获取的商品（如商品在 Google Play 中不存在）
                val unfetched = prodResult.unfetchedProductList
                    .firstOrNull { it.productId == productId }
                // Any unfetched entry for this id stops the chain with a BillingException that
                // carries its status code, so no later step runs.
                if (unfetched != null) {
                    throw BillingException.from(
                        unfetched.statusCode,
                        "Product unfetched: productId=$productId, statusCode=${unfetched.statusCode}"
                    )
                }
                // An exact id match is preferred; otherwise the first returned details are used,
                // and an empty list fails. For example, if only "a" comes back when "b" was asked
                // for, "a" is used.
                prodResult.productDetailsList
                    .firstOrNull { it.productId == productId }
                    ?: prodResult.productDetailsList.firstOrNull()
                    ?: throw IllegalStateException("queryProductDetailsAsync returned empty for productId: $productId")
            }
            .flatMap { details ->
                // 通过计费配置获取 countryCode（失败时回退到空字符串）
                billingRepository.getBillingConfigAsync()
                    .map { config -> config.countryCode }
                    .doOnError { error ->
                        XDLogger.w("billing_config_fallback: productId=$productId, error=${error.message}")
                    }
                    .onErrorReturnItem("")
                    .map { countryCode -> Pair(details, countryCode) }
            }
            .flatMap { (details, countryCode) ->
                // 第三方支付前置检查（失败时降级到标准计费）
                val request = buildCheckThirdPartyParams(session, details, countryCode)
                // If the billing config failed, countryCode is "" here. Errors from this check are
                // logged and become a config with a null URL, which the next step treats as
                // standard billing.
                paymentRepository.checkGoogleThirdPartyStatus(request, session.logTrace)
                    .map { details to it }
                    .doOnError { error ->
                        XDLogger.w("third_party_check_fallback: productId=${details.productId}, countryCode=$countryCode, error=${error.message}")
                    }
                    .onErrorReturnItem(details to GoogleThirdPartyConfig(null))
            }
            .flatMap { (details, thirdPartyConfig) ->
                val url = thirdPartyConfig.url
                // A null or empty URL continues with standard billing. Any other URL returns
                // ThirdPartyPayment, so no internal order is created and orderContext.orderId is
                // left as it was.
                if (url.isNullOrEmpty()) {
                    // 非第三方支付，继续标准计费流程
                    continueBillingPrepare(session, details, productType)
                } else {
                    // 第三方支付已启用 — 跳过平台内部订单创建和计费。
                    Single.just<PrepareResult>(PrepareResult.ThirdPartyPayment(url, details))
                }
            }
    }

    /**
     * 在第三方支付前置检查后继续计费准备。
     */
    fun continueAfterThirdParty(session: PaymentSession, productDetails: ProductDetails, productType: String): Single<PrepareResult> {
        // Runs order creation and the purchase search again for the given details, so it calls
        // createInternalOrder each time it is invoked.
        return continueBillingPrepare(session, productDetails, productType)
    }

    /**
     * 创建内部订单并检查可消耗商品（支付前置检查）。
     */
    private fun continueBillingPrepare(session: PaymentSession, productDetails: ProductDetails, productType: String): Single<PrepareResult> {
        // The context is kept so the trade number can be written back once the order call
        // succeeds.
        val context = session.orderContext

        // 创建内部订单，获取平台交易号（tradeNo）
        val checkPayParams = buildCheckPayParams(session, productDetails)
        // The params are built before the call, so they carry whatever orderId the context held
        // beforehand; the returned tradeNo then overwrites it.
        return paymentRepository.createInternalOrder(checkPayParams, session.logTrace)
            .flatMap { checkPayResult ->
                context.orderId = checkPayResult.tradeNo
                // The purchase search starts only after order creation succeeds and orderId is
                // set.
                checkPromotion(session, productDetails, productType)
            }
    }

    /**
     * 支付前置检查：查找已购买但无订单号的可消耗商品。
     *
     * @return LaunchBillingFlow 当没有可消耗商品时，PromotionFound 当有可消耗商品时
     */
    internal fun checkPromotion(
        session: PaymentSession,
        productDetails: ProductDetails,
        productType: String
    ): Single<PrepareResult> {
        // The price info is computed once and put into both possible results.
        val priceInfo = extractPriceInfo(productDetails)
        // A purchase matches only if its first product is the session's product, its state is
        // PURCHASED and its orderId is empty; only the first match is used. A purchased item that
        // already has an orderId is skipped.
        return billingRepository.queryPurchasesAsync(productType)
            .map { purchases ->
                val consumeProduct = purchases.firstOrNull { purchase ->
                    purchase.products.isNotEmpty() &&
                            purchase.products[0] == session.productId &&
                            purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                            TextUtils.isEmpty(purchase.orderId)
                }
                // A match yields PromotionFound carrying that purchase; with no match the normal
                // billing flow is launched.
                if (consumeProduct != null) {
                    PrepareResult.PromotionFound(consumeProduct, productDetails, priceInfo)
                } else {
                    PrepareResult.LaunchBillingFlow(productDetails, priceInfo)
                }
            }
    }

    // ========== 私有构建方法 ==========

    /**
     * 构建支付检查参数。
     */
    private fun buildCheckPayParams(
        session: PaymentSession,
        productDetails: ProductDetails
    ): CheckPayParams {
        val ctx = session.orderContext
        // This is null when the product has no one-time offer.
        val offerDetails = extractSelectedOfferDetails(productDetails)
        // 指定的默认值
        val currencyCode: String
        val formatPrice: String
        val priceLong: String
        // Without an offer the request falls back to "USD" with "0" prices. With an offer,
        // priceLong holds micros as text, e.g. "4990000" for 4.99.
        if (offerDetails != null) {
            currencyCode = offerDetails.priceCurrencyCode
            formatPrice = offerDetails.formattedPrice
            priceLong = offerDetails.priceAmountMicros.toString()
        } else {
            currencyCode = "USD"
            formatPrice = "0"
            priceLong = "0"
        }
        // With no logged-in user the account id is sent as an empty string.
        val accountId = GlobalUserStore.getCurrentXDUser()?.id ?: ""
        // The arguments are positional, so any change must follow the CheckPayParams constructor
        // order.
        return CheckPayParams(
            ctx.roleId,
            ctx.serverId,
            2,
            currencyCode,
            ctx.orderType,
            ctx.gameOrderId,
            0,
            ctx.productId,
            ctx.ext,
            accountId,
            ctx.orderId,
            session.logTrace.eventSessionId,
            formatPrice,
            priceLong
        )
    }

    /**
     * 从 ProductDetails 提取价格信息。
     */
    private fun extractPriceInfo(productDetails: ProductDetails): ProductPriceInfo {
        val offerDetails = extractSelectedOfferDetails(productDetails)
        val priceDouble: Double
        val currencyCode: String
        // Micros are divided by 1,000,000 to two decimals with HALF_UP: 4990000 becomes 4.99,
        // 1234567 becomes 1.23 and 1235000 becomes 1.24.
        if (offerDetails != null) {
            // 将微价格转换为可读金额
            priceDouble = java.math.BigDecimal(offerDetails.priceAmountMicros)
                .divide(java.math.BigDecimal.valueOf(1_000_000), 2, java.math.RoundingMode.HALF_UP)
                .toDouble()
            currencyCode = offerDetails.priceCurrencyCode
        } else {
            // Without an offer the result falls back to 0.0 USD, the same currency as the order
            // params.
            priceDouble = 0.0
            currencyCode = "USD"
        }
        return ProductPriceInfo(priceDouble, currencyCode)
    }

    /**
     * 构建第三方支付前置检查参数。
     */
    private fun buildCheckThirdPartyParams(
        session: PaymentSession,
        productDetails: ProductDetails,
        countryCode: String
    ): CheckGoogleThirdPartyParams {
        val ctx = session.orderContext
        val gameOrderId = ctx.gameOrderId
        val ext = ctx.ext
        val roleId = ctx.roleId
        val serverId = ctx.serverId
        // 指定的默认值
        var currencyCode = ""
        // Unlike the other builders, the fallback here is an empty currency and a price of 0.
        var priceLong = 0L
        val offerDetails = extractSelectedOfferDetails(productDetails)
        if (offerDetails != null) {
            currencyCode = offerDetails.priceCurrencyCode
            // The price stays in micros here and is not converted to a decimal amount.
            priceLong = offerDetails.priceAmountMicros
        }
        val urlParams = buildThirdPartyUrlParams(session, gameOrderId, ext)
        val extraParams = ThirdPartyExtraParams(productDetails.productId, priceLong)
        // The product id is sent both at the top level and inside the extra params.
        return CheckGoogleThirdPartyParams(countryCode, currencyCode, productDetails.productId, roleId, serverId, urlParams, extraParams)
    }

    /**
     * 从支付上下文构建第三方支付 URL 参数。
     */
    private fun buildThirdPartyUrlParams(
        session: PaymentSession,
        gameOrderId: String,
        ext: String
    ): ThirdPartyUrlParams {
        // A missing config gives an empty appId instead of failing.
        val appId = XDConfigManager.getInstance().xdConfig?.appId ?: ""
        // An empty country or region is turned into null.
        val userLocal = EnvHelper.getTargetCountryOrRegion()?.takeIf { it.isNotEmpty() }
        // In the CN region, cloud is checked before sandbox, and anything else is "local". All
        // other regions send "android_third".
        val envType = when {
            XDConfigManager.getInstance().isRegionTypeCN() -> {
                when {
                    TapSDKHelper.isRunInCloud() -> "cloud"
                    TapSDKHelper.isRunInSandbox() -> "sandbox"
                    else -> "local"
                }
            }
            else -> "android_third"
        }
        val language = Res.INSTANCE.lang
        val sessionId = session.logTrace.eventSessionId
        val activity = session.activity
        // Without an activity the WeChat check is skipped and "0" is sent.
        val wechatInstall = if (activity != null && WeChatUtils.isWeChatAppInstalled(activity)) {
            "1"
        } else {
            "0"
        }
        val schemeUrl = ThirdPartyPaymentSchemeHandler.buildSchemeUri()
        // The arguments are positional; the version and platform strings are passed as written.
        return ThirdPartyUrlParams(gameOrderId, ext, userLocal, appId, language, sessionId, "6.32.0", "Android", wechatInstall, schemeUrl, envType)
    }

    /**
     * 从 ProductDetails 中提取第一个可用 Offer 的价格详情（无 offer 时返回 null）。
     */
    private fun extractSelectedOfferDetails(
        productDetails: ProductDetails
    ): ProductDetails.OneTimePurchaseOfferDetails? {
        // Only the first one-time offer is considered; a null or empty list gives null, which
        // triggers the fallbacks in every caller.
        return productDetails.oneTimePurchaseOfferDetailsList?.firstOrNull()
    }
}
