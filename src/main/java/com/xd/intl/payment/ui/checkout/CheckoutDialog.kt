/*
 * Shows a checkout dialog that lists payment methods for one product, keeps the user's choice and
 * hands the order to either a QR-code or a native payment process. newInstance stores the order
 * details, product and trace in arguments and sets the trace and callback on the instance.
 * onCreate builds paymentMethods from config or from installed-app checks, and initView restores
 * the arguments, binds the views and picks the first selected method. Each orientation update
 * resizes the window and content, moves the close icon and rebuilds the method rows, whose clicks
 * update selectedPaymentMethod and the trace. Confirming starts a payment and dismisses the
 * dialog, while back or the close icon report a cancel result to the callback.
 */
package com.xd.intl.payment.ui.checkout

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import com.tds.common.isc.IscServiceManager
import com.xd.intl.common.base.BaseDialogFragment
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.LocalCacheManager
import com.xd.intl.common.utils.StringUtils
import com.xd.intl.common.utils.ToastUtils
import com.xd.intl.common.utils.UIUtils
import com.xd.intl.common.utils.WeChatUtils
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.payment.R
import com.xd.intl.payment.api.AbsPayTask
import com.xd.intl.payment.api.PayDetailsParams
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.ADPurchaseEventParamsBean
import com.xd.intl.payment.entities.PayChannelTypeBean
import com.xd.intl.payment.entities.ProductSkuInfo
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean
import com.xd.intl.payment.impl.CNPaymentComponent
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent
import com.xd.intl.payment.impl.alipay.AlipayTaskImpl
import com.xd.intl.payment.impl.wechatpay.WechatPayTaskImpl
import com.xd.intl.payment.ui.checkout.model.DisplayType
import com.xd.intl.payment.ui.checkout.model.PaymentMethodDisplayInfo
import com.xd.intl.payment.ui.checkout.model.map2DisplayInfo
import com.xd.intl.payment.utils.AlipayApiHelper
import com.xd.intl.payment.wallet.XDGPaymentResult

class CheckoutDialog : BaseDialogFragment() {
    companion object {
        const val TAG = "CheckoutDialog"

        /**
         * Argument keys written by newInstance and read back by initView, so both sides must use
         * the same constants.
         */
        private const val EXTRA_PRODUCT_SKU_INFO = "extra_product_sku_info"
        private const val EXTRA_PAY_DETAILS_PARAMS = "extra_pay_details_params"
        private const val EXTRA_LOG_TRACE = "extra_log_trace"

        /**
         * Factory method to create payment selection dialog instance
         * @param params Payment details parameters
         * @param productSkuInfo Product SKU information
         * @param trace Log trace object for analytics
         * @param callback Payment result callback
         * @return Configured CheckoutDialog
         */
        @JvmStatic
        fun newInstance(
            params: PayDetailsParams,
            productSkuInfo: ProductSkuInfo,
            trace: PaymentLogTrace?,
            callback: XDGPaymentCallback<Any>?
        ): CheckoutDialog {
            val checkoutDialog = CheckoutDialog()
            // Pass data through Arguments
            val args = Bundle()
            args.putSerializable(EXTRA_PRODUCT_SKU_INFO, productSkuInfo)
            args.putSerializable(EXTRA_PAY_DETAILS_PARAMS, params)
            args.putParcelable(EXTRA_LOG_TRACE, trace)

            checkoutDialog.arguments = args

            // The trace is also set on the field so initView keeps this object and reads arguments
            // only when the field is null; the callback is held only in this field, not in
            // arguments.
            checkoutDialog.logTrace = trace
            // Set callback
            checkoutDialog.setPaymentCallback(callback)
            return checkoutDialog
        }
    }

    // Controls
    private var llContentContainer: LinearLayout? = null
    private var ivClose: ImageView? = null
    private var tvProductName: TextView? = null
    private var tvPrice: TextView? = null
    private var llPayChannelContainer: LinearLayout? = null
    private var btnPayConfirm: Button? = null

    /**
     * Each size is computed once on first read and reused afterwards, including after later
     * orientation changes.
     */
    private val payChannelSpaceSize by lazy { payChannelSpaceSizeInit() } //支付渠道间距
    private val landscapeWid by lazy { landscapeWidInit() } //横屏状态下对话框宽度,单位为px
    private val landscapeHei by lazy { landscapeHeiInit() } //横屏状态下对话框高度,单位为px
    private val portraitWid by lazy { portraitWidInit() } //竖屏状态下对话框宽度,单位为px
    private val portraitHei by lazy { portraitHeiInit() } //竖屏状态下对话框高度,单位为px
    private val spaceSize4Screen by lazy { spaceSize4ScreenInit() } //对话框距离屏幕边界的空间大小,单位px

    /**
     * Filled only by setupPaymentMethods; after it runs the list holds at least one entry, because
     * the fallback branch always adds two.
     */
    private val paymentMethods = mutableListOf<PaymentMethodDisplayInfo>()
    /**
     * Set in initView from the last saved channel, changed by row clicks and read by
     * performCheckout.
     */
    private var selectedPaymentMethod: PaymentMethodDisplayInfo? = null
    private var productSkuInfo: ProductSkuInfo? = null
    private var payDetailsParams: PayDetailsParams? = null
    private var callback: XDGPaymentCallback<Any>? = null
    private var logTrace: PaymentLogTrace? = null

    override fun getLayoutResId(): Int {
        return R.layout.dialog_checkout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupPaymentMethods()
    }

    /**
     * 根据 [XDConfigManager] 中的支付方式配置重新生成 paymentMethods：
     *  - 每次调用会先清空旧列表，避免重复；
     *  - 转换失败的配置项只记录日志并被丢弃，activity 为 null 时转换结果为 null 也会被丢弃；
     *  - 没有可用的配置时，根据是否安装支付宝/微信添加默认的支付方式。
     */
    private fun setupPaymentMethods() {
        paymentMethods.clear()

        //先查看是否有动态配置
        val configuredMethods = XDConfigManager.getInstance().paymentMethodConfigs
            .mapNotNull { item ->
                runCatching {
                    activity?.let { item.map2DisplayInfo(it) }
                }.onFailure {
                    XDLogger.w(it.message)
                }.getOrNull()
            }

        // Config entries and defaults are never mixed: one usable config entry replaces both
        // defaults.
        if (configuredMethods.isEmpty()) {
            //是否安装了同名的三方应用，没有对应的应用，则需要使用扫码的方式
            //支付宝渠道
            val displayInfo4Alipay =
                if (activity?.let { AlipayApiHelper.isAlipayInstalledNative(it) } == true) {
                    PaymentMethodDisplayInfo("支付宝", R.drawable.icon_alipay, DisplayType.Alipay)
                } else {
                    PaymentMethodDisplayInfo("支付宝扫码", R.drawable.icon_alipay_scan, DisplayType.AlipayQr, true)
                }
            // Example: with no Alipay app and WeChat installed the list becomes the Alipay scan
            // entry followed by the native WeChat entry.
            paymentMethods.add(displayInfo4Alipay)
            //微信渠道
            val displayInfo4Wechat =
                if (activity?.let { WeChatUtils.isWeChatAppInstalled(it) } == true) {
                    PaymentMethodDisplayInfo("微信支付", R.drawable.icon_wxpay, DisplayType.WeChatPay)
                } else {
                    PaymentMethodDisplayInfo("微信扫码", R.drawable.icon_wechat_scan, DisplayType.WeChatPayQr, true)
                }
            paymentMethods.add(displayInfo4Wechat)
        } else {
            paymentMethods.addAll(configuredMethods)
        }
    }

    override fun onDialogBackPressed() {
        // Back press reports a cancel result with code 1 before the base handling, the same result
        // the close icon sends.
        callback?.onPaymentCallbackReal(
            XDGPaymentResult(1, "user cancel"), null)
        super.onDialogBackPressed()
    }

    override fun setupDialogSize(width: Int, height: Int) {
        // The width and height passed in are ignored: width is MATCH_PARENT and height comes from
        // adapterDialogHeight, which also resizes the content container.
        super.setupDialogSize(ViewGroup.LayoutParams.MATCH_PARENT, adapterDialogHeight(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE))
    }

    override fun initView(view: View) {
        // Restore data from Arguments
        payDetailsParams =  arguments?.getSerializable(EXTRA_PAY_DETAILS_PARAMS) as? PayDetailsParams
        productSkuInfo = arguments?.getSerializable(EXTRA_PRODUCT_SKU_INFO) as? ProductSkuInfo
        if (logTrace == null) {
            // Only a null field is filled from arguments, as on an instance that was constructed
            // without newInstance.
            logTrace = arguments?.getParcelable<PaymentLogTrace>(EXTRA_LOG_TRACE)
        }

        llContentContainer = view.findViewById(R.id.ll_content_container)
        llPayChannelContainer = view.findViewById(R.id.ll_pay_channel_container)
        ivClose = view.findViewById(R.id.iv_close)
        ivClose!!.setOnClickListener {
            callback?.onPaymentCallbackReal(
                XDGPaymentResult(1, "user cancel"), null)
            // Cancel is reported before dismissing; dismissAllowingStateLoss does not throw if
            // state was already saved.
            dismissAllowingStateLoss()
        }
        tvProductName = view.findViewById(R.id.tv_product_name_title)
        tvProductName!!.text = productSkuInfo?.productSkuName.orEmpty()
        tvPrice = view.findViewById(R.id.tv_price)
        tvPrice!!.text = "¥ ${productSkuInfo?.salePrice ?: 0}"
        btnPayConfirm = view.findViewById(R.id.btn_pay_confirm)
        btnPayConfirm!!.text = "确认支付 ¥ ${productSkuInfo?.salePrice ?: 0}"
        btnPayConfirm!!.setOnClickListener {
            performCheckout()
        }

        //显示默认选中的支付方式
        val selectedPayChannel = LocalCacheManager.getLastUserSelectedPayType()
        // Matches the saved channel against each entry's displayType.channel; a channel that
        // matches no entry falls back to the first one, which exists because setupPaymentMethods
        // never leaves the list empty.
        val selectedPayType = paymentMethods.find {
            it.displayType.channel == selectedPayChannel
        } ?: paymentMethods.first() //默认选用第一个

        this.selectedPaymentMethod = selectedPayType

        // Sizing also rebuilds the rows through updatePayChannelView, so selectedPaymentMethod
        // must be set before this call for the chosen row to be marked.
        updateDialogSizeByOrientation(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun performCheckout() {
        // Without a selection the button does nothing and the dialog stays open.
        if (this.selectedPaymentMethod == null) return
        val selectedPaymentMethod = this.selectedPaymentMethod!!
        // useQrCode, not displayType, picks the process: a QR display type whose useQrCode is
        // false still takes the native path through getPayTask.
        if (selectedPaymentMethod.useQrCode) {
            //使用扫码模式
            CNPaymentComponent.startScanQRCodePaymentProcess(
                activity,
                payDetailsParams,
                productSkuInfo,
                PayChannelTypeBean.generateByPayType(selectedPaymentMethod.displayType.payType),
                XDGPurchaseEventParametersBean(
                    payDetailsParams?.gameOrderId,
                    payDetailsParams?.productId,
                    StringUtils.toDouble(productSkuInfo?.salePrice),
                    productSkuInfo?.currency,
                    "1"
                ),
                logTrace,
                callback
            )
        } else {
            // 获取对应的支付任务
            val payTask = getPayTask(selectedPaymentMethod) ?: return
            // The callback goes to the payment process; once payment starts, the dialog itself
            // reports no result.
            TDSGlobalPaymentComponent.getInstance().startCNNativePayProcess(
                activity,
                payTask,
                payDetailsParams,
                productSkuInfo,
                logTrace,
                callback
            )
        }
        // Reached after either process has started; the native branch returns before this when no
        // task could be made.
        dismissAllowingStateLoss()
    }

    /**
     * 获取对应支付方式的支付实现类，根据显示类型创建相应的支付任务
     * @param paymentMethodDisplayInfo 支付方式显示信息
     * @return 对应的支付任务实例
     */
    private fun getPayTask(paymentMethodDisplayInfo: PaymentMethodDisplayInfo): AbsPayTask? {
        // One event bean serves every branch, carrying order id, product id, the price converted
        // to a double, currency, name and selected channel.
        val adPurchaseEventParamsBean = ADPurchaseEventParamsBean(
            payDetailsParams?.gameOrderId,
            payDetailsParams?.productId,
            StringUtils.toDouble(productSkuInfo?.salePrice),
            productSkuInfo?.currency,
            "1",
            productSkuInfo?.productSkuName.orEmpty(),
            paymentMethodDisplayInfo.displayType.channel
        )
        // The when has no else branch, so it lists every DisplayType; adding a new type means
        // handling it here before this compiles.
        return when (paymentMethodDisplayInfo.displayType) {
            // QR display types share the native task classes with their app-based counterparts.
            DisplayType.Alipay, DisplayType.AlipayQr -> {
                AlipayTaskImpl().apply {
                    this.setPurchaseEventParametersBean(adPurchaseEventParamsBean)
                }
            }

            DisplayType.WeChatPay, DisplayType.WeChatPayQr -> {
                WechatPayTaskImpl().apply {
                    this.setPurchaseEventParametersBean(adPurchaseEventParamsBean)
                }
            }

            // Failures here, including a result that is not an AbsPayTask, are logged and toasted
            // and give null, so performCheckout returns: the dialog is not dismissed and no
            // payment starts.
            DisplayType.CloudQuickPay -> runCatching {
                // 通过 IscServiceManager 获取云闪付的支付实现
                val upPayTask = IscServiceManager.service("XDPaymentUPPay")
                    .method("getUPPayTaskImpl").call()
                (upPayTask as AbsPayTask).apply {
                    this.setPurchaseEventParametersBean(adPurchaseEventParamsBean)
                }
            }.onFailure {
                XDLogger.e("CloudQuickPay failed: ${it.message}")
                ToastUtils.showShort(activity, "支付失败，请稍后再试")
            }.getOrNull()
        }
    }

    /**
     * Update display of payment channel list
     */
    private fun updatePayChannelView() {
        // Old rows are cleared first so each call rebuilds the list instead of appending a second
        // copy.
        llPayChannelContainer?.removeAllViews()

        val orientation = resources.configuration.orientation
        // Landscape places rows side by side, portrait stacks them.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llPayChannelContainer?.orientation = LinearLayout.HORIZONTAL
        } else {
            llPayChannelContainer?.orientation = LinearLayout.VERTICAL
        }

        // Example: three methods add item, space, item, space, item, five children in all; the
        // spaces are why the click loop walks every child.
        paymentMethods.forEachIndexed { index, methodInfo ->
            val itemView = LayoutInflater.from(activity).inflate(
                R.layout.xdg_pay_item_cn_native_pay_channel,
                llPayChannelContainer,
                false
            )

            val ivLogo = itemView.findViewById<ImageView>(R.id.iv_pay_channel_logo)
            ivLogo?.setImageResource(methodInfo.icon)

            val tvName = itemView.findViewById<TextView>(R.id.tv_pay_channel_name)
            tvName?.text = methodInfo.displayName

            val tvRecommend = itemView.findViewById<TextView>(R.id.tv_recommend_flag)
            tvRecommend?.visibility = if (methodInfo.isRecommend) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // Default selection
            if (methodInfo == selectedPaymentMethod) {
                // Matched with ==, so it follows PaymentMethodDisplayInfo's equality; the trace is
                // updated with the selected channel on every rebuild.
                itemView.isSelected = true
                logTrace?.paymentType = methodInfo.displayType.channel
                logTrace?.paymentChannel = methodInfo.displayType.channel
            }

            // A click on the row that is already selected returns at once, so no channel change is
            // logged for it.
            itemView.setOnClickListener { clickedView ->
                if (clickedView.isSelected) return@setOnClickListener
                
                // Update selection state
                llPayChannelContainer?.let { container ->
                    for (i in 0 until container.childCount) {
                        val child = container.getChildAt(i)
                        // Space children are included in the loop and are just set unselected.
                        child.isSelected = (child == clickedView)
                    }
                }
                selectedPaymentMethod = methodInfo
                logTrace?.paymentType = methodInfo.displayType.channel
                logTrace?.paymentChannel = methodInfo.displayType.channel
                // Logged only on a real change of channel, after the field and trace are updated.
                PaymentLogger.changePayChannel(logTrace, methodInfo.displayType.channel)
            }

            // Layout params
            val params = itemView.layoutParams
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (params is LinearLayout.LayoutParams) {
                    // Width 0 with weight 1 gives every item an equal share of the row width left
                    // after the spaces.
                    params.width = 0
                    params.weight = 1f
                }
            } else {
                // Width is set for any params type, but weight only for LinearLayout params.
                params.width = LinearLayout.LayoutParams.MATCH_PARENT
                if (params is LinearLayout.LayoutParams) {
                    params.weight = 0f
                }
            }
            llPayChannelContainer?.addView(itemView)

            // Add spacing
            if (index != paymentMethods.size - 1) {
                // The Space is square, so it gives the same gap whether the container runs
                // horizontally or vertically.
                val space = Space(activity)
                llPayChannelContainer?.addView(
                    space,
                    ViewGroup.LayoutParams(payChannelSpaceSize, payChannelSpaceSize)
                )
            }
        }
    }

    /**
     * Set payment result callback
     */
    private fun setPaymentCallback(callback: XDGPaymentCallback<Any>?) {
        this.callback = callback
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Resizes the window and rebuilds the rows for the new orientation without recreating the
        // dialog.
        updateDialogSizeByOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun updateDialogSizeByOrientation(isLandscape: Boolean) {
        this.dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, adapterDialogHeight(isLandscape))
        val layoutParams = ivClose?.layoutParams
        if (layoutParams is RelativeLayout.LayoutParams) {
            if (isLandscape) {
                // The rules of the other orientation are removed first, otherwise both sets would
                // stay on the same params; landscape puts the icon after the content's end,
                // aligned with its top.
                layoutParams.removeRule(RelativeLayout.ALIGN_END)
                layoutParams.removeRule(RelativeLayout.ABOVE)
                llContentContainer?.apply {
                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, this.id)
                    layoutParams.addRule(RelativeLayout.END_OF, this.id)
                }
            } else {
                // Portrait puts the icon above the content, aligned with its end edge.
                layoutParams.removeRule(RelativeLayout.ALIGN_TOP)
                layoutParams.removeRule(RelativeLayout.END_OF)
                llContentContainer?.apply {
                    layoutParams.addRule(RelativeLayout.ALIGN_END, this.id)
                    layoutParams.addRule(RelativeLayout.ABOVE, this.id)
                }
            }
        }
        updatePayChannelView()
    }

    private fun adapterDialogHeight(isLandscape: Boolean): Int {
        return if (isLandscape) {
            // 设置宽高
            val contentHeight = landscapeHei.coerceAtMost(UIUtils.getScreenHeight() - spaceSize4Screen)
            // Besides returning the window height, this resizes llContentContainer, and does
            // nothing while that view is still null.
            llContentContainer?.apply {
                this.layoutParams = this.layoutParams?.apply {
                    this.width = landscapeWid
                    this.height = contentHeight
                }
            }
            contentHeight
        } else {
            // 设置宽高
            val contentWidth = portraitWid.coerceAtMost(UIUtils.getScreenWidth() - spaceSize4Screen)
            llContentContainer?.apply {
                this.layoutParams = this.layoutParams?.apply {
                    this.width = contentWidth
                    this.height = portraitHei
                }
            }
            // The window is 80dp taller than the content, and in portrait the close icon sits
            // above the content; example: portraitHei 1000 with dp2px(80f) giving 240 makes a
            // window height of 1240.
            portraitHei + UIUtils.dp2px(80f)
        }
    }
}
