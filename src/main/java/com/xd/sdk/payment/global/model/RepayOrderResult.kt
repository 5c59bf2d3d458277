/*
 * Reports the outcome of a repay pass: an error with code and message, no orders to repay, or
 * completion.
 */
package com.xd.sdk.payment.global.model

sealed interface RepayOrderResult {
        /**
         * 补发错误
         */
        data class Error(val code: Int, val message: String) : RepayOrderResult

        /**
         * 无补发订单
         *
         */
        object NoRepayOrders: RepayOrderResult

        /**
         * 补发完成
         */
        object RepayComplete: RepayOrderResult
}
