/*
 * Shows a two-button promotion redemption prompt and reports exactly one AlertClickCallback
 * answer. newInstance stores the texts and the PaymentLogTrace in the arguments and keeps the
 * callback in a field. initView binds the labels, wires both buttons and logs the tip with that
 * trace. The buttons and the back key all end in finishWithClick. Because the callback is not in
 * the arguments, a dialog recreated by the system answers nobody.
 */
package com.xd.intl.payment.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.xd.intl.common.base.BaseDialogFragment
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.UIUtils
import com.xd.intl.common.widget.AbstractAlertDialog
import com.xd.intl.payment.R

/**
 * Asks whether to redeem a promotion purchase now. Left is cancel, right is confirm, back is
 * close; each answers the callback once and closes the dialog.
 */
class PromotionExchangeDialog : BaseDialogFragment() {

    companion object {
        const val TAG = "PromotionExchangeDialog"

        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_CONTENT = "extra_content"
        private const val EXTRA_LEFT_LABEL = "extra_left_label"
        private const val EXTRA_RIGHT_LABEL = "extra_right_label"
        private const val EXTRA_LOG_TRACE = "extra_log_trace"

        fun newInstance(
            title: String,
            content: String,
            leftBtnLabel: String,
            rightBtnLabel: String,
            logTrace: PaymentLogTrace,
            alertClickCallback: AbstractAlertDialog.AlertClickCallback
        ): PromotionExchangeDialog {
            return PromotionExchangeDialog().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_TITLE, title)
                    putString(EXTRA_CONTENT, content)
                    putString(EXTRA_LEFT_LABEL, leftBtnLabel)
                    putString(EXTRA_RIGHT_LABEL, rightBtnLabel)
                    putParcelable(EXTRA_LOG_TRACE, logTrace)
                }
                // The callback is kept only in memory and does not survive recreation.
                this.alertClickCallback = alertClickCallback
            }
        }
    }

    private var alertClickCallback: AbstractAlertDialog.AlertClickCallback? = null

    override fun getLayoutResId(): Int {
        return R.layout.dialog_payment_result_confirm
    }

    override fun setupDialogSize(width: Int, height: Int) {
        // The width is fixed at 320dp. The height is passed on unchanged.
        super.setupDialogSize(UIUtils.dp2px(320f), height)
    }

    override fun initView(view: View) {
        val args = arguments
        view.findViewById<TextView>(R.id.tv_title)?.text = args?.getString(EXTRA_TITLE).orEmpty()
        view.findViewById<TextView>(R.id.tv_content)?.text = args?.getString(EXTRA_CONTENT).orEmpty()
        view.findViewById<TextView>(R.id.tv_cancel_button)?.apply {
            text = args?.getString(EXTRA_LEFT_LABEL).orEmpty()
            setOnClickListener { finishWithClick { it.onLeftClick() } }
        }
        view.findViewById<TextView>(R.id.tv_confirm_button)?.apply {
            text = args?.getString(EXTRA_RIGHT_LABEL).orEmpty()
            setOnClickListener { finishWithClick { it.onRightClick() } }
        }
        // This runs on every initView. If the argument is missing, the trace is null.
        PaymentLogger.restoreTip(args?.getParcelable(EXTRA_LOG_TRACE))
    }

    /**
     * Clearing the field first means a double tap answers only once. Here the dialog is dismissed
     * before the callback runs.
     */
    private fun finishWithClick(action: (AbstractAlertDialog.AlertClickCallback) -> Unit) {
        val callback = alertClickCallback
        alertClickCallback = null
        dismissAllowingStateLoss()
        callback?.let(action)
    }

    override fun onDialogBackPressed() {
        // Back reports onCloseClick rather than onLeftClick, so callers can tell a dismissal apart
        // from the cancel button.
        finishWithClick { it.onCloseClick() }
    }
}
