/*
 * Defines the messages of the repay order flow: actions sent in, the list state shown, and one-off
 * events that finish with a result or report a repay error.
 */
package com.xd.sdk.payment.global.ui.repay

import com.xd.sdk.payment.global.model.RepayOrderItem
import com.xd.sdk.payment.global.model.RepayOrderResult

object RepayOrderContract {

    sealed interface RepayOrderAction {
        object RefreshAfterRepay : RepayOrderAction

        object PollingRefresh : RepayOrderAction
    }

    sealed interface RepayOrderViewState {

        /**
         * showRefreshError defaults to false, so a list built without it shows no refresh error.
         */
        data class RefundList(
            val items: List<RepayOrderItem>,
            val showRefreshError: Boolean = false,
        ) : RepayOrderViewState
    }

    sealed interface RepayOrderEvent {

        data class Finish(val result: RepayOrderResult) : RepayOrderEvent

        data class ShowRepayError(val code: Int, val message: String) : RepayOrderEvent
    }
}
