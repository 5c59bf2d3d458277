/*
 * Shows a fixed-size dialog that lists repay orders, lets the user pay each one, and hands a
 * single result back through the callback given to show. The view model is built lazily from the
 * list that show stores on the fragment. initView binds views and fills texts first. It then
 * subscribes to the view model's state and event streams and calls start last, after both
 * subscriptions exist. State updates drive the list, the loading indicator and the retry row. A
 * Finish event delivers the result and dismisses the dialog. onDestroyView clears the
 * subscriptions, the view model, the loading toast and the callback.
 */
package com.xd.sdk.payment.global.ui.repay

import android.app.Activity
import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.xd.intl.common.R
import com.xd.intl.common.XDGSDK
import com.xd.intl.common.base.BaseDialogFragment
import com.xd.intl.common.utils.ActivityUtils
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.ToastUtils
import com.xd.intl.common.utils.UIUtils
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.widget.TDSToastManager
import com.xd.sdk.payment.global.model.RepayOrderItem
import com.xd.sdk.payment.global.model.RepayOrderResult
import com.xd.sdk.payment.global.ui.repay.RepayOrderContract.RepayOrderAction
import com.xd.sdk.payment.global.ui.repay.RepayOrderContract.RepayOrderEvent
import com.xd.sdk.payment.global.ui.repay.RepayOrderContract.RepayOrderViewState

import io.reactivex.disposables.CompositeDisposable

class RepayOrderDialogFragment : BaseDialogFragment() {

    companion object {

        private const val TAG = "RepayOrderDialogFragment"

        /**
         * If the activity is no longer alive, no dialog is created and the callback is invoked at
         * once with Error(-1, …). Otherwise the list and callback are set on the new instance
         * before it is shown through the framework fragment manager.
         */
        fun show(
            activity: Activity,
            initialRepayOrderList: List<RepayOrderItem>,
            onResult: (result: RepayOrderResult) -> Unit,
        ) = with(activity) {
            if (ActivityUtils.isActivityNotAlive(activity)) {
                onResult.invoke(RepayOrderResult.Error(-1, "activity is not alive"))
                return@with
            }
            RepayOrderDialogFragment().apply {
                this.initialRepayOrderList = initialRepayOrderList
                this.onResult = onResult
            }.show(activity.fragmentManager, TAG)
        }

    }

    /**
     * Holds the state and event subscriptions from bindListeners; cleared in onDestroyView.
     */
    private val disposables = CompositeDisposable()
    /**
     * Nulled in onDestroyView, so a result arriving afterwards is not delivered.
     */
    private var onResult: ((result: RepayOrderResult) -> Unit)? = null
    private lateinit var titleTextView: TextView
    private lateinit var subTitleTextView: TextView
    private lateinit var customServiceTextView: TextView
    private lateinit var netErrorTextView: TextView
    private lateinit var netErrorView: LinearLayout
    private lateinit var refundListRecyclerView: RecyclerView
    private lateinit var repayOrderAdapter: RepayOrderAdapter
    private var initialRepayOrderList = listOf<RepayOrderItem>()
    /**
     * The lazy initializer reads initialRepayOrderList on first access in initView, so the list
     * must be assigned before the view is created; later changes to the field are ignored.
     */
    private val viewModel by lazy { RepayOrderViewModel(initialRepayOrderList = initialRepayOrderList) }
    /**
     * -1 marks that no click has been accepted yet; used by the 200 ms report debounce.
     */
    private var lastClickTime = -1L

    override fun getLayoutResId(): Int {
        return R.layout.tds_view_repay_list
    }

    override fun initView(root: View) {
        bindViews(root)
        initStaticTexts()
        initRecyclerView()
        bindListeners()
        viewModel.start()
    }

    /**
     * The width and height passed in are ignored; the dialog is always 335 × 320 dp.
     */
    override fun setupDialogSize(width: Int, height: Int) {
        val calcWidth = UIUtils.dp2px(335f)
        val calcHeight = UIUtils.dp2px(320f)
        super.setupDialogSize(calcWidth, calcHeight)
    }

    override fun onDestroyView() {
        // The guard avoids reading an uninitialized lateinit if the view is destroyed before
        // bindViews ran.
        if (::refundListRecyclerView.isInitialized) {
            refundListRecyclerView.adapter = null
        }
        disposables.clear()
        viewModel.dispose()
        // Needed because showLoading uses an effectively endless duration, so the indicator would
        // otherwise outlive the dialog.
        TDSToastManager.instance().dismiss()
        onResult = null
        super.onDestroyView()
    }

    override fun onDialogBackPressed() {
        // 忽略返回键
    }

    private fun bindViews(root: View) {
        titleTextView = root.findViewById(R.id.titleTextView)
        subTitleTextView = root.findViewById(R.id.subTitleTextView)
        customServiceTextView = root.findViewById(R.id.customServiceTextView)
        netErrorTextView = root.findViewById(R.id.netErrorTextView)
        netErrorView = root.findViewById(R.id.netErrorView)
        refundListRecyclerView = root.findViewById(R.id.refundListRecyclerView)
    }

    private fun initStaticTexts() {
        // If the activity is gone or dying, every text here keeps its layout default.
        val activity = activity ?: return
        if (ActivityUtils.isActivityNotAlive(activity)) return
        val context: Context = activity
        titleTextView.text =
            Res.getStringValue(context, "tds_refund_login_restrict_title")
        subTitleTextView.text =
            Res.getStringValue(context, "tds_refund_login_restrict_sub_title")
        netErrorTextView.text =
            Res.getStringValue(context, "tds_network_error_retry")

        // 设置自定义服务文字样式
        val customServiceTip =
            Res.getStringValue(context, "tds_refund_custom_service_tip")
        val customService =
            Res.getStringValue(context, "tds_refund_contact_custom_service")
        val customServiceTipTail =
            Res.getStringValue(context, "tds_refund_custom_service_tip_tail")
        // 字体颜色
        val tipSpannable = SpannableString(customServiceTip).apply {
            setSpan(
                ForegroundColorSpan(resources.getColor(R.color.color_222222)),
                0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // takeIf yields null when the config is null or has no reportUrl; then run hides the
        // contact line. INVISIBLE keeps its layout space.
        XDConfigManager.getInstance().xdConfig.takeIf {
            !it?.reportUrl.isNullOrEmpty()
        } ?: kotlin.run {
            customServiceTextView.visibility = View.INVISIBLE
        }

        // 绿色可点击文字
        val clickableCustomService = object : ClickableSpan() {

            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.tds_font_green)
            }

            override fun onClick(widget: View) {
                // A hidden line can still carry the span, so clicks are ignored while it is
                // invisible.
                if (customServiceTextView.visibility == View.INVISIBLE) {
                    return
                }
                // Debounce: lastClickTime moves only when a report fires. With clicks at 1000,
                // 1150 and 1250 ms, the second is dropped (150 ≤ 200) and the third fires (1250 −
                // 1000 = 250).
                if ((lastClickTime == -1L) || (System.currentTimeMillis() - lastClickTime > 200)) {
                    XDGSDK.report("", "", "")
                    lastClickTime = System.currentTimeMillis()
                }
            }
        }
        val customServiceSpannable = SpannableStringBuilder(customService).apply {
            setSpan(clickableCustomService, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The tip is dark, the contact words are green and clickable, and the tail is appended
        // only when non-empty.
        val builder = SpannableStringBuilder().apply {
            append(tipSpannable)
            append(customServiceSpannable)
            if (!customServiceTipTail.isNullOrEmpty()) {
                append(customServiceTipTail)
            }
        }
        // A transparent highlight stops the clicked span from flashing a background.
        customServiceTextView.setHighlightColor(resources.getColor(android.R.color.transparent))
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        customServiceTextView.movementMethod = LinkMovementMethod.getInstance()
        customServiceTextView.text = builder
    }

    /**
     * 列表使用不带预测动画的纵向布局，并关闭条目变更动画
     */
    private fun initRecyclerView() {
        // Each order click goes to repayProduct together with the host activity, which may be null
        // if the fragment is detached.
        repayOrderAdapter = RepayOrderAdapter { repayOrder ->
            viewModel.repayProduct(activity, repayOrder)
        }
        val layoutManager: LinearLayoutManager =
            object : LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false) {
                override fun supportsPredictiveItemAnimations(): Boolean {
                    return false
                }
            }
        refundListRecyclerView.layoutManager = layoutManager
        refundListRecyclerView.adapter = repayOrderAdapter
        (refundListRecyclerView.itemAnimator as? SimpleItemAnimator)
            ?.supportsChangeAnimations = false
    }

    private fun bindListeners() {
        // The retry row hides itself immediately; it only reappears if a later RefundList state
        // has showRefreshError set.
        netErrorView.setOnClickListener {
            netErrorView.visibility = View.GONE
            viewModel.dispatch(RepayOrderAction.PollingRefresh)
        }
        disposables.add(
            viewModel.observeViewState()
                .subscribe { viewState ->
                    this.renderState(viewState)
                }
        )
        disposables.add(
            viewModel.observeEvent()
                .subscribe {
                    this.handleEvent(it)
                }
        )
    }

    /**
     * Only RefundList states are rendered. The loading indicator stays up while the adapter is
     * empty, so an empty list looks like loading rather than an empty screen.
     */
    private fun renderState(viewState: RepayOrderViewState) {
        if (viewState is RepayOrderViewState.RefundList) {
            repayOrderAdapter.submitList(viewState.items)
            showLoading(repayOrderAdapter.itemCount == 0)
            netErrorView.visibility = if (viewState.showRefreshError) View.VISIBLE else View.GONE
        }
    }

    private fun handleEvent(event: RepayOrderEvent) {
        // Finish hides loading, reports the result, then dismisses. The state-loss variant lets
        // dismissal proceed even after the activity has saved its state.
        if (event is RepayOrderEvent.Finish) {
            showLoading(false)
            onResult?.invoke(event.result)
            dismissAllowingStateLoss()
        } else if (event is RepayOrderEvent.ShowRepayError) {
            // After a repay error, loading is shown again only if no orders are listed.
            showLoading(repayOrderAdapter.itemCount == 0)
            showErrorToast(event.code, event.message)
        }
    }

    private fun showLoading(isLoading: Boolean) {
        val activity = activity ?: return
        if (ActivityUtils.isActivityNotAlive(activity)) return

        if (isLoading) {
            // Integer.MAX_VALUE as the duration keeps the indicator up until dismiss is called.
            TDSToastManager.instance().showLoading(activity, Integer.MAX_VALUE)
        } else {
            TDSToastManager.instance().dismiss()
        }
    }

    private fun showErrorToast(code: Int, message: String) {
        val activity = activity ?: return
        if (ActivityUtils.isActivityNotAlive(activity)) return

        // Known codes map to fixed strings. Any other code shows the server message, or the
        // generic failure text if it is empty. For example, code 5 with "" shows tds_refund_fail,
        // and code 5 with "x" shows "x".
        val toastMessage = when (code) {
            1 -> Res.getStringValue(activity, "tds_refund_cancel")
            2 -> Res.getStringValue(activity, "tds_purchase_processing")
            -2 -> Res.getStringValue(activity, "tds_refund_net_fail")
            -3 -> Res.getStringValue(activity, "tds_network_error_safe_retry")
            -4 -> Res.getStringValue(activity, "tds_payment_fatal_error")
            -1 -> Res.getStringValue(
                activity,
                "tds_refund_fail"
            )
            // 未知错误
            else -> {
                if (message.isEmpty()) {
                    Res.getStringValue(activity, "tds_refund_fail")
                } else {
                    message
                }
            }
        }
        ToastUtils.showShort(activity, toastMessage)
    }

}
