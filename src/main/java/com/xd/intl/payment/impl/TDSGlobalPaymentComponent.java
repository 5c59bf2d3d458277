/*
 * Drives the domestic native payment flow on top of PaymentApiManager: it creates a server order,
 * hands the returned pay URL to the chosen AbsPayTask, and reports failures to the game's
 * XDGPaymentCallback. Order creation runs on an IO thread and its result is handled on the main
 * thread behind an automatic loading indicator tied to the latest pay Activity. A rejected order
 * with one of two specific error codes shows a dialog, and the callback is then reported from that
 * dialog's action. showPurchaseResult is a separate final step that turns a payment result into a
 * toast, a purchase tracking event on success, or a failure log entry.
 */
package com.xd.intl.payment.impl;

import android.app.Activity;
import android.text.TextUtils;

import com.xd.intl.common.base.NetRespObserver;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.OnNetReqResultListener;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.tracker.XDGTrackerManager;
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace;
import com.xd.intl.common.tracker.aliyun.PaymentLogger;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.LocalCacheManager;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.RxLoadingTransformer;
import com.xd.intl.common.utils.XDLogger;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.XDCommonDialog;
import com.xd.intl.payment.api.AbsPayTask;
import com.xd.intl.payment.api.PayDetailsParams;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.CheckPayParams;
import com.xd.intl.payment.entities.CheckPayResult;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean;
import com.xd.intl.payment.utils.AlipayApiHelper;
import com.xd.intl.payment.utils.PaymentApiManager;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * global payment component
 */
public class TDSGlobalPaymentComponent {

    /**
     * Weak so this process-wide singleton does not keep a finished Activity alive; it feeds only
     * the loading indicator of the latest order request.
     */
    private WeakReference<Activity> currentPayActivityReference;

    /**
     * Lazy singleton: Holder is loaded, and the instance built, on the first call, and class
     * initialisation runs once.
     */
    public static TDSGlobalPaymentComponent getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final TDSGlobalPaymentComponent INSTANCE = new TDSGlobalPaymentComponent();
    }



    /**
     * create internal order
     *
     * @param roleId
     * @param serverId
     * @param payChannelType
     * @param currency
     * @param isTw
     * @param gameOrderId
     * @param productQuantity
     * @param productId
     * @param extInfo
     * @param userId
     * @param giftCode
     * @param googleEventSessionId
     * @param unitPrice
     * @param microUnitPrice
     * @return
     */
    public Observable<CheckPayResult> createInternalOrder(String roleId, String serverId, int payChannelType, String currency,
                                                          int isTw, String gameOrderId, int productQuantity,
                                                          String productId, String extInfo, String userId,
                                                          String giftCode, String googleEventSessionId, String unitPrice, String microUnitPrice, PaymentLogTrace paymentLogTrace) {
        // Packs the arguments into CheckPayParams in the same order, isTw taking the fifth slot,
        // and converts PaymentApiManager's result to an Observable.
        return PaymentApiManager.createInternalOrder(new CheckPayParams(roleId, serverId, payChannelType, currency, isTw, gameOrderId,
                productQuantity, productId, extInfo, userId, giftCode, googleEventSessionId, unitPrice, microUnitPrice), paymentLogTrace).toObservable();
    }

    /**
     * Pass-through; the region is forwarded unchanged to the SKU query.
     */
    public Observable<List<ProductSkuInfo>> queryGameProductSkuInfo(List<String> idList, String region) {
        return PaymentApiManager.queryGameProductSkuInfo(idList, region);
    }

    /**
     * 国内原生支付流程
     *
     * @param activity
     * @param payTask
     * @param payParams    pay params from game
     * @param productSkuInfo selected product info
     * @param paymentLogTrace
     */
    public void startCNNativePayProcess(Activity activity, AbsPayTask payTask,
                                         PayDetailsParams payParams, ProductSkuInfo productSkuInfo,
                                         PaymentLogTrace paymentLogTrace, XDGPaymentCallback<Object> paymentCallback) {
        // The order is created in CNY with isTw 0 and quantity 0. microUnitPrice is salePrice
        // times 1,000,000, e.g. "6.00" gives "6000000.00". salePrice must parse as a decimal,
        // otherwise BigDecimal throws before anything is subscribed. The field tracks the latest
        // Activity; each flow opens its pay page on the Activity that started it.
        if (currentPayActivityReference != null) {
            currentPayActivityReference.clear();
        }
        currentPayActivityReference = new WeakReference<>(activity);
        // A separate reference per call, captured by this flow's listener, so a later flow
        // repointing the shared field cannot change where this order's pay page opens; get() can
        // still return null once the Activity is collected.
        final WeakReference<Activity> payActivityReference = new WeakReference<>(activity);
        // 下单
        createInternalOrder(payParams.getRoleId(), payParams.getServerId(), payTask.getPayChannelType(), "CNY", 0,
                payParams.getGameOrderId(), 0, payParams.getProductId(), payParams.getExt(), GlobalUserStore.INSTANCE.getCurrentXDUser().getId(),
                "", paymentLogTrace.getEventSessionId(), productSkuInfo.salePrice,
                new BigDecimal(productSkuInfo.salePrice).multiply(BigDecimal.valueOf(1000000L)).toString(), paymentLogTrace)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxLoadingTransformer.newAutoLoadingTransformer(currentPayActivityReference.get()))
                .subscribe(new NetRespObserver<CheckPayResult>(new OnNetReqResultListener<CheckPayResult>() {
                    @Override
                    public void onSuccess(CheckPayResult result) {
                        // Success needs both a result and a non-empty payUrl; a response without a
                        // URL is reported as code -1, like a missing result.
                        if (result != null && !TextUtils.isEmpty(result.payUrl)) {
                            // 缓存下单成功后的TradeNo
                            if (paymentCallback != null && paymentCallback.originOrderInfo != null) {
                                // Writing the server tradeNo into the callback's order record
                                // before the pay page opens lets later handlers of this callback
                                // read the real order id.
                                paymentCallback.originOrderInfo.orderId = result.tradeNo;
                            }
                            paymentLogTrace.setTradeNo(result.tradeNo);
                            PaymentLogger.orderCreateSuccess(paymentLogTrace);
                            // paymentEnvCode 1 marks a sandbox order; the flag is pushed to
                            // AlipayApiHelper only when the channel type is 4.
                            boolean isSandbox = result.paymentEnvCode == 1;
                            if (payTask.getPayChannelType() == 4) {
                                AlipayApiHelper.setEnv(isSandbox);
                            }
                            PaymentLogger.callPaymentPage(paymentLogTrace);
                            // The channel name is cached before the pay page opens, so it is
                            // stored even if the payment later fails.
                            LocalCacheManager.saveUserSelectedPayType(payTask.getPayChannelName());
                            // From here the pay task carries the flow and receives the same
                            // callback to finish it.
                            payTask.goRealPay(payActivityReference.get(), result.payUrl, paymentCallback);
                        } else {
                            // The log entry and the callback both use code -1; the callback gets
                            // no payload.
                            PaymentLogger.orderCreateFailed(paymentLogTrace, "-1", "error create internal order, checkPayResult is null");
                            final String errorMsg = "create order error, result is null";
                            XDLogger.e(errorMsg);
                            if (paymentCallback != null) {
                                paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1, errorMsg), null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorType, XDGError error) {
                        String errorMsg = error.getMessage();
                        // 防沉迷功能被阻断（超出实名用户的累计支付限制）
                        if (42902 == error.getCode() || 40023 == error.getCode()) {
                            // For these two codes the server may attach a data map whose title and
                            // content become the dialog text.
                            Map<String, Object> dataMap = error.getErrorDataMap();
                            String title = "";
                            String content = "";
                            // With no map, title and content stay empty; the content fallback
                            // below applies only when a map is present.
                            if (dataMap != null && !dataMap.isEmpty()) {
                                // A non-String value makes a cast throw and is only logged, e.g. a
                                // bad content entry leaves title set and content empty.
                                try {
                                    title = (String) dataMap.get("title");
                                    content = (String) dataMap.get("content");
                                    // An absent or empty content entry falls back to the server
                                    // error message, so the dialog body is not blank.
                                    content = content == null || content.isEmpty() ? error.getMessage() : content;
                                } catch (Exception e) {
                                    XDLogger.w("startCNNativePayProcess parse errorDataMap error: " + e.getMessage());
                                }
                            }
                            // The callback is not invoked here; it is reported from the dialog's
                            // action or, if showing fails, from the catch block.
                            showAntiAddictionPayLimitDialog(activity, title, content, errorMsg, paymentCallback);
                        } else {
                            // Any other failure goes straight to the callback as code -1 with the
                            // server message.
                            if (paymentCallback != null) {
                                paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1, errorMsg), null);
                            }
                            XDLogger.e(errorMsg);
                        }
                    }
                }));
    }

    /**
     * Defers the -1 result until the function passed as the dialog's last argument runs, reporting
     * the original server message then.
     */
    private void showAntiAddictionPayLimitDialog(Activity activity,
                                                 String title, String content, final String msg, final XDGPaymentCallback<Object> paymentCallback) {
        try {
            // 国内实名渠道点击支付 创建订单失败 给出提示
            XDCommonDialog dialog = XDCommonDialog.newInstance(
                    title,
                    content,
                    true,
                    "",
                    "确定",
                    null,
                    null,
                    new Function0<Boolean>() {
                        @Override
                        public Boolean invoke() {
                            if (paymentCallback != null) {
                                paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1, msg), null);
                            }
                            // The Boolean is returned to XDCommonDialog; this handler answers
                            // false.
                            return false;
                        }
                    }
            );
            // Uses the Activity's platform FragmentManager; if building or showing the dialog
            // throws, the catch reports -1 with the exception text so the callback still gets a
            // result.
            dialog.show(activity.getFragmentManager(), "XDCommonDialog");
        } catch (Exception e) {
            String errorMsg = "showAntiAddictionPayLimitDialog error: " + e.getMessage();
            XDLogger.w(errorMsg);
            if (paymentCallback != null) {
                paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1, errorMsg), null);
            }
        }
    }

    /**
     * 展示购买结果
     *
     * @param activity activity
     * @param paymentResult paymentResult
     */
    public void showPurchaseResult(Activity activity, XDGPaymentResult paymentResult, Object data, PaymentLogTrace paymentLogTrace) {
        // dismiss loading toast from last task
        TDSToastManager.instance().dismiss();
        // The leftover toast is dismissed even for a dead Activity; nothing else is shown or
        // logged then, not even a failure.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        // Success shows a toast and, when the payload is a purchase-event bean, sends order id,
        // product id, revenue as text, currency and quantity to the tracker.
        if (paymentResult.code == 0) {
            TDSToastManager.instance().showShortMessage(activity, Res.getStringValue(activity, "tds_pay_success"));
            if (data instanceof XDGPurchaseEventParametersBean) {
                XDGPurchaseEventParametersBean bean = (XDGPurchaseEventParametersBean) data;
                XDGTrackerManager.getInstance().trackPurchaseEvent(bean.getOrderID(), bean.getProductID(), String.valueOf(bean.getRevenue()), bean.getCurrency(), bean.getQuantity());
            }
        } else {
            // The Throwable only carries debugMessage; its getMessage() is the default toast text
            // and the log detail.
            Throwable throwable = new Throwable(paymentResult.debugMessage);
            int code = paymentResult.code;
            String msg = throwable.getMessage();
            // Known codes replace the toast text with a localised string, e.g. code 2 shows
            // tds_purchase_processing; an unlisted code, e.g. 5, shows the raw debugMessage.
            if (code == 1) {
                msg = Res.getStringValue(activity, "tds_pay_cancel");
            } else if (code == -1) {
                msg = Res.getStringValue(activity, "tds_pay_fail");
            } else if (code == -2) {
                msg = Res.getStringValue(activity, "tds_pay_net_fail");
            } else if (code == 2) {
                msg = Res.getStringValue(activity, "tds_purchase_processing");
            } else if (code == -3) {
                msg = Res.getStringValue(activity, "tds_network_error_safe_retry");
            } else if (code == -4) {
                msg = Res.getStringValue(activity, "tds_payment_fatal_error");
            }
            TDSToastManager.instance().showShortMessage(activity, msg);
            // Every non-zero code, including 1 and 2, is logged as a payment failure with the code
            // as text and the raw debugMessage, but only when a trace is given.
            if (null != paymentLogTrace) {
                PaymentLogger.paymentFailed(paymentLogTrace, Integer.toString(code), throwable.getMessage());
            }
        }
    }
}
