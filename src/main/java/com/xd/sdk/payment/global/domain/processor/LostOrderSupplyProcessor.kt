/*
 * Recovers a purchase that was paid for but not delivered in the current payment session. It asks
 * BillingRepository for the owned in-app purchases and looks for one that matches the session's
 * product and is PURCHASED. A match is handed to PurchaseResultHandler.handleActivePurchase for
 * delivery. Otherwise the handler reports code 2 ("receipt already used"), and a failed query
 * reports code -1. PaymentLogger events carry the session's log trace.
 */
package com.xd.sdk.payment.global.domain.processor

import com.android.billingclient.api.Purchase
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.ioToMain
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.global.data.repository.BillingRepository
import com.xd.sdk.payment.global.internal.PaymentSession
import com.xd.sdk.payment.global.internal.PurchaseResultHandler
import io.reactivex.observers.DisposableSingleObserver

/**
 * 漏单补发处理器
 *
 * 执行漏单补发流程：
 * 1. 查询所有已购买商品
 * 2. 与待支付订单对比
 * 3. 如果匹配，触发发货
 * 4. 如果未匹配，提示"票据已经使用"
 */
internal class LostOrderSupplyProcessor(
  private val billingRepository: BillingRepository,
  private val purchaseResultHandler: PurchaseResultHandler
) {

  /**
   * 处理漏单补发
   *
   * @param session 支付会话
   */
  fun process(session: PaymentSession?) {
    // The product ID is read once, before the async query. A null session or a null or empty
    // product ID always ends in the not-found branch.
    val productId = session?.productId
    PaymentLogger.lostOrderSupplyStart(session?.logTrace)

    billingRepository.queryPurchasesAsync("inapp")
        .ioToMain()
        .subscribe(object : DisposableSingleObserver<List<Purchase>>() {
          // Only products[0] of each purchase is compared, so a purchase holding several products
          // matches only on its first one. Purchases that are not PURCHASED, such as pending ones,
          // are skipped.
          override fun onSuccess(purchaseList: List<Purchase>) {
            // 查找匹配的已购商品
            val matchPurchase = if (productId.isNullOrEmpty()) null else
              purchaseList.find { purchase ->
                purchase.products.isNotEmpty() &&
                    purchase.products[0] == productId &&
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED
              }

            // A non-null match implies a non-empty product ID and so a non-null session. The
            // explicit session check lets Kotlin pass it as non-null.
            if (matchPurchase != null && session != null) {
              XDLogger.i("lostOrderSupply: found matching purchase, productId=$productId")
              PaymentLogger.lostOrderSupplyMatched(session.logTrace)
              // 找到匹配的已购商品，触发发货
              purchaseResultHandler.handleActivePurchase(matchPurchase, session)
            } else {
              XDLogger.w("lostOrderSupply: no matching purchase found for productId=$productId")
              PaymentLogger.lostOrderSupplyNotFound(session?.logTrace)
              // 没找到匹配的已购商品，提示票据已经使用
              purchaseResultHandler.notifyPaymentResult(
                  session,
                  XDGPaymentResult(2, "票据已经使用")
              )
            }
          }

          // Unlike the not-found path, this path sends no PaymentLogger event. The throwable's
          // message is appended to the reported text.
          override fun onError(throwable: Throwable) {
            XDLogger.e("lostOrderSupply queryPurchases error: ${throwable.message}")
            // 查询失败，提示提交订单失败
            purchaseResultHandler.notifyPaymentResult(
                session,
                XDGPaymentResult(-1, "提交订单失败：${throwable.message}")
            )
          }
        })
  }
}
