/*
 * Asks the user through a promotion-exchange dialog whether to claim a promotion during payment,
 * and reports the choice as a PromotionResult. process first checks that the session still has an
 * activity, then maps the dialog's Boolean answer to Confirmed or UserCanceled. The dialog is
 * built and shown only when the returned Single is subscribed. Confirming also sets promotion to
 * true in the session's order context.
 */
package com.xd.sdk.payment.global.domain.processor

import android.app.Activity
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.safeOnError
import com.xd.intl.common.utils.safeOnSuccess
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.widget.AbstractAlertDialog
import com.xd.intl.payment.ui.PromotionExchangeDialog
import com.xd.sdk.payment.global.internal.PaymentSession
import io.reactivex.Single

/**
 * 促销兑换处理器
 */
class PromotionExchangeProcessor {

    fun process(session: PaymentSession): Single<PromotionResult> {
        val activity = session.activity
        // Without an activity nothing can host the dialog, so an Error result is returned at once
        // and no dialog appears.
        if (activity == null) {
            return Single.just(PromotionResult.Error("Activity 已销毁"))
        }

        // Failures from the dialog pass through map unchanged, so they reach the subscriber as a
        // Single error rather than as PromotionResult.Error.
        return showPromotionDialog(session, activity).map { confirmed ->
            if (confirmed) PromotionResult.Confirmed else PromotionResult.UserCanceled
        }
    }

    private fun showPromotionDialog(session: PaymentSession, activity: Activity): Single<Boolean> {
        return Single.create { emitter ->
            try {
                val promotionDialog = PromotionExchangeDialog.newInstance(
                    title = Res.getStringValue(activity, "tds_promotion_exchange_title"),
                    content = Res.getStringValue(activity, "tds_promotion_exchange_desc"),
                    leftBtnLabel = Res.getStringValue(activity, "tds_cancel_claim"),
                    rightBtnLabel = Res.getStringValue(activity, "tds_button_confirm"),
                    logTrace = session.logTrace,
                    alertClickCallback = object : AbstractAlertDialog.AlertClickCallback {
                        override fun onLeftClick() {
                            emitter.safeOnSuccess(false)
                        }

                        override fun onRightClick() {
                            // The flag is set before emitting, so code reacting to true already
                            // sees it.
                            session.orderContext.promotion = true
                            emitter.safeOnSuccess(true)
                        }

                        // Closing the dialog counts as a refusal, the same as the left button.
                        override fun onCloseClick() {
                            emitter.safeOnSuccess(false)
                        }
                    }
                )
                promotionDialog.show(activity.fragmentManager, PromotionExchangeDialog.TAG)
            } catch (e: Exception) {
                XDLogger.e("showPromotionExchangeDialog error: ${e.message}")
                emitter.safeOnError(e)
            }
        }
    }
}
