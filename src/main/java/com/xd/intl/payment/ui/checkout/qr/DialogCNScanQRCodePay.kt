/*
 * Shows a dialog with a QR code for paying a Chinese order by Alipay, UnionPay cloud QuickPass or
 * WeChat. newInstance packs the order info, event parameters and trace into the arguments, and
 * initView reads them back to draw the logo, title and code. initView also starts two Rx jobs that
 * share one CompositeDisposable: periodic order status polling and an expiry timer. A successful
 * status reports code 0 and dismisses the dialog, while failure, cancel or expiry shows the
 * expired tip and clears both jobs. Back and the close icon report code 1, and the layout is
 * resized whenever the orientation changes.
 */
package com.xd.intl.payment.ui.checkout.qr

import android.content.res.Configuration
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.xd.intl.common.base.BaseDialogFragment
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.UIUtils
import com.xd.intl.payment.R
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.ScanQRCodePayInfo
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean
import com.xd.intl.payment.net.PaymentApi
import com.xd.intl.payment.utils.QRCodeUtils
import com.xd.intl.payment.wallet.XDGPaymentResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 *
 * 中国支付方式，支付宝\微信二维码支付弹窗
 *
 */
internal class DialogCNScanQRCodePay :
    BaseDialogFragment() {

    companion object {
        const val TAG = "DialogCNScanQRCodePay"
        private const val EXTRA_LOG_TRACE = "extra_log_trace"

        /**
         * Fallback polling interval, used when pollingTime is null or not positive.
         */
        private const val DEFAULT_POLLING_TIME_SECONDS = 5
        /**
         * Fallback lifetime of 180 seconds, used when the server times give no positive remaining
         * time.
         */
        private const val DEFAULT_ORDER_EXPIRED_TIME_MILLIS = 180 * 1000L

        @JvmStatic
        fun newInstance(
            info: ScanQRCodePayInfo,
            purchaseEventParametersBean: XDGPurchaseEventParametersBean,
            trace: PaymentLogTrace?,
            callback: XDGPaymentCallback<Any>?
        ): DialogCNScanQRCodePay {
            return DialogCNScanQRCodePay().apply {
                // The callback is kept only in this field and not in the arguments, so an instance
                // the system recreates from its arguments starts with a null callback.
                this.callback = callback
                arguments = Bundle().apply {
                    putSerializable("info", info)
                    putParcelable("purchaseEventParametersBean", purchaseEventParametersBean)
                    putParcelable(EXTRA_LOG_TRACE, trace)
                }
                // The trace is set directly and also stored in the arguments, so initView can
                // restore it on a recreated instance.
                this.logTrace = trace
            }
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.dialog_cn_scan_qr_code_pay
    }

    private var logTrace: PaymentLogTrace? = null
    private var callback: XDGPaymentCallback<Any>? = null
    private var ivClose: ImageView? = null
    private var llContentContainer: LinearLayout? = null
    private var llTitleContainer: LinearLayout? = null
    private var ivPayQrCode: ImageView? = null
    private var llOrderExpiredTips: LinearLayout? = null
    private var purchaseEventParametersBean: XDGPurchaseEventParametersBean? = null

    private val qrCodeBitmapSize by lazy { UIUtils.dp2px(160f) }
    private val landscapeWid by lazy { UIUtils.dp2px(480f) }
    private val landscapeHei by lazy { UIUtils.dp2px(300f) }
    private val portraitWid by lazy { UIUtils.dp2px(340f) }
    private val portraitHei by lazy { UIUtils.dp2px(420f) }
    private val spaceSize4Screen by lazy { UIUtils.dp2px(40f) }
    private val portraitTitlePaddingTop by lazy { UIUtils.dp2px(24f) }
    private val compositeDisposable by lazy { CompositeDisposable() }

    /**
     * Reports code 1 "user cancel" before the default back handling runs.
     */
    override fun onDialogBackPressed() {
        callback?.onPaymentCallbackReal(
            XDGPaymentResult(1, "user cancel"),
            null)
        super.onDialogBackPressed()
    }

    /**
     * The width and height passed in are ignored: the width is MATCH_PARENT and the height comes
     * from adapterDialogHeight for the current orientation.
     */
    override fun setupDialogSize(width: Int, height: Int) {
        val isLandscape = Configuration.ORIENTATION_LANDSCAPE == resources.configuration.orientation
        super.setupDialogSize(FrameLayout.LayoutParams.MATCH_PARENT, adapterDialogHeight(isLandscape))
    }

    override fun initView(view: View) {
        // A trace handed over by newInstance takes precedence, and the arguments are only read
        // when the field is still null.
        if (null == logTrace) {
            logTrace = arguments?.getParcelable(EXTRA_LOG_TRACE)
        }
        ivClose = view.findViewById(R.id.iv_close)
        llContentContainer = view.findViewById(R.id.ll_content_container)
        llTitleContainer = view.findViewById(R.id.ll_title_container)
        ivPayQrCode = view.findViewById(R.id.iv_pay_qr_code)
        llOrderExpiredTips = view.findViewById(R.id.ll_order_expired_tips)
        val ivPayCodeLogo = view.findViewById<ImageView>(R.id.iv_pay_channel_logo)
        val tvOpenScanPayTitle = view.findViewById<TextView>(R.id.tv_open_scan_pay_title)

        ivClose?.setOnClickListener {
            callback?.onPaymentCallbackReal(
                XDGPaymentResult(1, "user cancel"),
                null)
            dismissAllowingStateLoss()
        }

        // The block runs even when the argument is missing, but a failed cast makes info null,
        // which skips the logo, the QR code, the polling and the expiry timer.
        arguments?.getSerializable("info").let {
            val info = it as? ScanQRCodePayInfo
            if (null != info) {
                // Any payType other than the two named ones falls through to the WeChat logo.
                if (info.payType.equals("Alipay")) {
                    ivPayCodeLogo.setImageResource(R.drawable.icon_alipay)
                } else if (info.payType.equals("CloudQuickPay")) {
                    ivPayCodeLogo.setImageResource(R.drawable.icon_union_pay)
                } else {
                    ivPayCodeLogo.setImageResource(R.drawable.icon_wxpay)
                }
                tvOpenScanPayTitle.text = getOpenScanPayTitleText(info)
                val qrBitmap =
                    QRCodeUtils.generateQRCode4CNPay(info.payUrl, qrCodeBitmapSize, qrCodeBitmapSize)
                if (null != qrBitmap) {
                    ivPayQrCode?.setImageBitmap(qrBitmap)
                }

                // A null or non-positive pollingTime becomes 5, so 0 gives 5 seconds and 3 gives 3
                // seconds.
                val pollingTimeSeconds = info.pollingTime?.let { if (it <= 0) null else it } ?: DEFAULT_POLLING_TIME_SECONDS
                startQueryScanQRCodePayOrderStatusPolling(pollingTimeSeconds, info.tradeNo)

                // Remaining time is timeExpire minus nowTime in milliseconds, with each missing or
                // non-positive value counted as 0. For example, 1,000,000 minus 940,000 gives
                // 60,000 ms, while a missing timeExpire gives a negative result and so falls back
                // to 180,000 ms.
                val orderExpiredTime = ((info.timeExpire?.let { if (it <= 0) null else it } ?: 0L) - (info.nowTime?.let { if (it <= 0) null else it } ?: 0L)).let {
                    if (it <= 0) DEFAULT_ORDER_EXPIRED_TIME_MILLIS else it
                }
                startOrderExpiredCountDown(orderExpiredTime)
            }
        }

        this.purchaseEventParametersBean = arguments?.getParcelable("purchaseEventParametersBean")
        val isLandscape = Configuration.ORIENTATION_LANDSCAPE == resources.configuration.orientation
        // Sizing runs after the views are found, because adapterDialogHeight also resizes
        // llContentContainer.
        updateDialogSizeByOrientation(isLandscape)

        PaymentLogger.callPaymentPage(logTrace)
    }

    private fun getOpenScanPayTitleText(scanQRCodePayInfo: ScanQRCodePayInfo): CharSequence {
        // A positive amount gives a styled sentence with the amount in it, while zero or less
        // gives a plain sentence naming only the app.
        return if (scanQRCodePayInfo.amount > 0) {
            val amountText = scanQRCodePayInfo.amount.toString()
            val payName = if (scanQRCodePayInfo.payType.equals("Alipay")) {
                "支付宝"
            } else if (scanQRCodePayInfo.payType.equals("CloudQuickPay")) {
                "银联云闪付"
            } else {
                "微信"
            }
            val originalText = String.format(Locale.CHINA, "支付金额%s元，打开%s扫一扫完成支付", amountText, payName)
            val spannableString = SpannableString(originalText)
            // The sentence prefix contains no digits, so the first match is the inserted amount
            // itself.
            val amountTextIndex = originalText.indexOf(amountText)
            // The second check holds whenever amountText is not empty.
            if (amountTextIndex >= 0 && amountTextIndex < amountTextIndex + amountText.length) {
                spannableString.setSpan(
                    ForegroundColorSpan(resources.getColor(com.xd.intl.common.R.color.color_222222)),
                    amountTextIndex,
                    amountTextIndex + amountText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                spannableString.setSpan(
                    AbsoluteSizeSpan(UIUtils.dp2px(16f)),
                    amountTextIndex,
                    amountTextIndex + amountText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            spannableString
        } else {
            if (scanQRCodePayInfo.payType.equals("Alipay")) {
                "打开支付宝扫一扫完成支付"
            } else if (scanQRCodePayInfo.payType.equals("CloudQuickPay")) {
                "打开银联云闪付扫一扫完成支付"
            } else {
                "打开微信扫一扫完成支付"
            }
        }
    }

    private fun startQueryScanQRCodePayOrderStatusPolling(pollingTime: Int, tradeNo: String) {
        // The first query fires one full interval after start, not immediately. A failed query is
        // skipped, so polling goes on at the next interval.
        val disposable = Observable.interval(
            pollingTime.toLong(),
            pollingTime.toLong(),
            TimeUnit.SECONDS
        )
            .flatMap { PaymentApi.queryOrderStatus(tradeNo).onErrorResumeNext(Observable.empty()) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                if (data.isSuccess) {
                    // Reports code 0 together with the event parameters read in initView.
                    callback?.onPaymentCallbackReal(
                        XDGPaymentResult(0, "pay success"),
                        purchaseEventParametersBean
                    )
                    dismissAllowingStateLoss()

                } else if (data.isFailure || data.isCancel) {
                    // Polling and the expiry timer both stop here. Any other status leaves polling
                    // running.
                    orderInvalid()
                }
            }, { throwable -> throwable.printStackTrace() })
        compositeDisposable.add(disposable)
    }

    private fun startOrderExpiredCountDown(orderExpiredTime: Long) {

        // Fires once after orderExpiredTime milliseconds and marks the order invalid. No error
        // handler is given.
        val disposable = Observable.timer(orderExpiredTime, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                orderInvalid()
            })
        compositeDisposable.add(disposable)
    }

    private fun stopPolling() {
        // clear disposes the polling and the timer but leaves the container usable for later
        // additions, unlike dispose.
        compositeDisposable.clear()
    }

    /**
     * Only the expired tip is shown: the QR code stays on screen and the callback is not called.
     */
    private fun orderInvalid() {
        llOrderExpiredTips?.visibility = View.VISIBLE
        stopPolling()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isLandscape = Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation
        updateDialogSizeByOrientation(isLandscape)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops queued polls and timer results from touching the views or the
        // callback after destruction.
        stopPolling()
    }

    private fun updateDialogSizeByOrientation(isLandscape: Boolean) {
        // Uses the same width and height as setupDialogSize, so a rotation resizes the window to
        // match.
        dialog?.window?.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, adapterDialogHeight(isLandscape))
        val closeLayoutParams = ivClose?.layoutParams as? RelativeLayout.LayoutParams
        if(null != closeLayoutParams) {
            // Old rules are removed first because RelativeLayout keeps rules across calls. In
            // landscape the close icon sits beside the content's top, and in portrait it sits
            // above the content at its end.
            if(isLandscape) {
                closeLayoutParams.removeRule(RelativeLayout.ALIGN_END)
                closeLayoutParams.removeRule(RelativeLayout.ABOVE)
                llContentContainer?.id?.let { landscapeContentId ->
                    closeLayoutParams.addRule(RelativeLayout.ALIGN_TOP, landscapeContentId)
                    closeLayoutParams.addRule(RelativeLayout.END_OF, landscapeContentId)
                }
            } else {
                closeLayoutParams.removeRule(RelativeLayout.ALIGN_TOP)
                closeLayoutParams.removeRule(RelativeLayout.END_OF)
                llContentContainer?.id?.let { portraitContentId ->
                    closeLayoutParams.addRule(RelativeLayout.ALIGN_END, portraitContentId)
                    closeLayoutParams.addRule(RelativeLayout.ABOVE, portraitContentId)
                }
            }
        }

        // Only portrait gets the 24dp top padding on the title.
        llTitleContainer?.setPadding(0, if(isLandscape) 0 else portraitTitlePaddingTop, 0, 0)

    }

    /**
     * Besides returning the window height, this sets the content container's size. In landscape
     * the content is 480dp wide and 300dp high, capped at the screen height minus 40dp, and that
     * height is returned. In portrait the width is 340dp capped at the screen width minus 40dp,
     * and 420dp plus 80dp is returned.
     */
    private fun adapterDialogHeight(isLandscape: Boolean): Int {
        return if(isLandscape) {
            val wid = landscapeWid
            val hei = landscapeHei.coerceAtMost(UIUtils.getScreenHeight() - spaceSize4Screen)
            llContentContainer?.apply {
                val layoutParams = this.layoutParams
                // run changes the existing params object in place and returns it, and assigning it
                // back makes the view apply the new size.
                val newParams = layoutParams?.run {
                    width = wid
                    height = hei
                    layoutParams
                }
                this.layoutParams = newParams
            }
            hei
        } else {
            val wid = portraitWid.coerceAtMost(UIUtils.getScreenWidth() - spaceSize4Screen)
            val hei = portraitHei
            llContentContainer?.apply {
                val layoutParams = this.layoutParams
                val newParams = layoutParams?.run {
                    width = wid
                    height = hei
                    layoutParams
                }
                this.layoutParams = newParams
            }
            hei + UIUtils.dp2px(80f)
        }
    }

}
