/*
 * Builds billing flow parameters from a payment session and product details, launches the flow
 * through the repository, and maps the outcome to a launch result. The returned Single never
 * signals an error. A non-OK response code or any thrown error becomes LaunchFailed. OK only means
 * the purchase screen opened, and the purchase itself arrives later as an update.
 */
package com.xd.sdk.payment.global.domain.processor

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.utils.XDLogger
import com.xd.sdk.payment.global.data.repository.BillingRepository
import com.xd.sdk.payment.global.internal.PaymentSession
import com.xd.sdk.payment.global.model.BillingException

import io.reactivex.Single

internal class BillingPaymentProcessor(
    private val billingRepository: BillingRepository,
    private val isOfferPersonalized: Boolean = false
) {
    fun process(session: PaymentSession, productDetails: ProductDetails): Single<BillingLaunchResult> {
        // If the session has no activity, launching fails at once with code -1 and the repository
        // is never called.
        val activity = session.activity ?: return Single.just(
            BillingLaunchResult.LaunchFailed(BillingException.Unknown(-1, "启动购买失败：Activity 已销毁"))
        )
        val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParamsBuilder.build()))
            .setIsOfferPersonalized(isOfferPersonalized)
            .apply {
                // The current user's id is attached as the account identifier only when it is
                // present and non-empty; otherwise that field stays unset.
                val xdUserId = GlobalUserStore.getCurrentXDUser()?.id
                    ?.takeIf { it.isNotEmpty() }
                if (xdUserId != null) {
                    setObfuscatedAccountId( xdUserId )
                }

                // The order id is sent as the profile identifier. HandlePendingPurchaseProcessor
                // drops purchases whose profile identifier is null or empty, so an empty order id
                // here leaves the field unset and such a purchase will not pass that filter.
                val orderId = session.orderContext.orderId.takeIf { it.isNotEmpty() }
                if (orderId != null) {
                    setObfuscatedProfileId(orderId)
                }
            }
            .build()

        return billingRepository.launchBillingFlow(activity, flowParams)
            .map { billingResult ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    XDLogger.i("launchBillingFlow failed, responseCode: ${billingResult.responseCode}")
                    BillingLaunchResult.LaunchFailed(
                        BillingException.from(billingResult.responseCode, billingResult.debugMessage)
                    )
                } else {
                    BillingLaunchResult.AwaitingPurchaseUpdate
                }
            }
            .onErrorReturn { throwable ->
                XDLogger.e("launchBillingFlow error: ${throwable.message}")
                // A thrown BillingException is kept as is; any other error is wrapped as Unknown
                // with code -1 and the throwable's message, or "unknown error" when it has none.
                val billingException = throwable as? BillingException
                    ?: BillingException.Unknown(-1, throwable.message ?: "unknown error")
                BillingLaunchResult.LaunchFailed(billingException)
            }
    }
}
