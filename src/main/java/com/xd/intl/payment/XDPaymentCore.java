/*
 * Acts as the single payment entry point, checking each request and handing it to a
 * region-specific payment path that reports back through the caller's callback. init must run
 * first: it stores a weak reference to the host Activity, registers Isc services by class name for
 * the current region and sets the initialized flag that every payment method checks. Outside CN,
 * Google-style purchases, queries, restores and refund checks pass through a chain of guards and
 * are then delegated to the IPaymentFeatures object returned by the "XDPaymentGlobal" Isc service.
 * In CN, the two pay overloads go through checkPaymentEnvAvailable. It either rejects the request,
 * sends it to payWithWeb, or lets it continue to a checkout dialog, a QR-code flow or a native pay
 * task after the product SKU is fetched. A PaymentLogTrace is created for each payment request,
 * and each outcome is logged against that same trace.
 */
package com.xd.intl.payment;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.base.NetRespObserver;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.OnNetReqResultListener;
import com.xd.intl.common.cct.CustomTabUtils;
import com.xd.intl.common.entities.ADsPurchaseBean;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.HostManager;
import com.xd.intl.common.net.NetworkError;
import com.xd.intl.common.net.NetworkObserver;
import com.xd.intl.common.net.rest.SignHelper;
import com.xd.intl.common.scheme.SchemeDispatcher;
import com.xd.intl.common.tracker.ads.ADsSdkHelper;
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace;
import com.xd.intl.common.tracker.aliyun.PaymentLogger;
import com.xd.intl.common.utils.AppUtils;
import com.xd.intl.common.utils.CheckClickHelper;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.HttpUtils;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.StringUtils;
import com.xd.intl.common.utils.TapSDKHelper;
import com.xd.intl.common.utils.WeChatUtils;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.utils.XDLogger;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.payment.api.AbsPayTask;
import com.xd.intl.payment.api.IPaymentFeatures;
import com.xd.intl.payment.api.PayDetailsParams;
import com.xd.intl.payment.api.PaymentParams;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.ADPurchaseEventParamsBean;
import com.xd.intl.payment.entities.GoogleProductDetails;
import com.xd.intl.payment.entities.PayChannelTypeBean;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.entities.XDGPendingPurchase;
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean;
import com.xd.intl.payment.impl.CNPaymentComponent;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.impl.alipay.AlipayTaskImpl;
import com.xd.intl.payment.impl.wechatpay.WechatPayTaskImpl;
import com.xd.intl.payment.scheme.ThirdPartyPaymentSchemeHandler;
import com.xd.intl.payment.ui.CNWebPayDialogFragment;
import com.xd.intl.payment.ui.WebPaymentFragment;
import com.xd.intl.payment.ui.checkout.CheckoutDialog;
import com.xd.intl.payment.utils.AlipayApiHelper;
import com.xd.intl.payment.utils.PaymentApiManager;
import com.xd.intl.payment.utils.WXPayApiHelper;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds state for the whole process through getInstance; the flag and the Activity reference below
 * are shared by every call.
 */
class XDPaymentCore extends AbsPaymentLib {


    /**
     * volatile is needed by the double-checked locking in getInstance, so that another thread
     * never sees a reference to a partly constructed object.
     */
    private static volatile XDPaymentCore instance = null;

    /**
     * Set to true at the end of init, even when Isc registration failed; nothing shown here sets
     * it back to false.
     */
    private boolean initialized;

    /**
     * A weak reference so the SDK does not keep the init Activity alive; methods that need it call
     * get() and must handle null once the Activity has been collected.
     */
    private WeakReference<Activity> mWeakRefActivity;

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static XDPaymentCore getInstance() {
        if (instance == null) {
            synchronized (XDPaymentCore.class) {
                if (instance == null) {
                    instance = new XDPaymentCore();
                }
            }
        }
        return instance;
    }


    @Override
    public void init(Activity activity) {

        // The reference is replaced only when a different Activity is passed, so calling init
        // again with the same Activity keeps the existing WeakReference.
        if (mWeakRefActivity == null || mWeakRefActivity.get() != activity) {
            mWeakRefActivity = new WeakReference<>(activity);
        }

        // Services are loaded with Class.forName, so a region module that is absent from the build
        // fails here and is only logged; init still goes on and marks the core initialized.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            // 如果是 CN regionType 则初始化 支付 相关的 Isc 服务
            try {
                // In CN this registers the service that pay later looks up under the name
                // "XDPaymentUPPay" to get the CloudQuickPay task.
                Class<?> serviceClass = Class.forName("com.xd.sdk.payment.uppay.isc.IscPaymentUPPay");
                IscServiceManager.register(serviceClass);
            } catch (Exception e) {
                XDLogger.e("register IscServiceManager error: " + e.getMessage());
            }
        } else {
            try {
                Class<?> serviceClass = Class.forName("com.xd.sdk.payment.global.isc.IscPaymentGlobal");
                IscServiceManager.register(serviceClass);
                // Registration must come before this call, because the service is looked up by its
                // registered name "XDPaymentGlobal"; getPaymentFeaturesOrNull uses the same name
                // later.
                IscServiceManager.service("XDPaymentGlobal")
                        .method("init")
                        .call();
            } catch (Exception e) {
                XDLogger.e("Isc Service register XDPaymentGlobal error: " + e.getMessage());
            }

            // The third-party payment scheme handler is registered only in the non-CN branch.
            SchemeDispatcher.INSTANCE.registerHandler(new ThirdPartyPaymentSchemeHandler());

        }

        initialized = true;
    }

    @Override
    public void initiatePayment(Activity activity, PaymentParams paymentParams, XDGPaymentCallback<Object> callback) {

        // An anti-shake hit returns at once, with no callback and no trace, so a rapid repeated
        // tap gets no result at all.
        if (CheckClickHelper.antiShakeClickWithTips()) return;

        // The trace is created before any validation so that every guard below can log its failure
        // against it; a null params object or an empty product id gives a trace keyed by "".
        PaymentLogTrace trace = PaymentLogTrace.google((paymentParams != null && !TextUtils.isEmpty(paymentParams.getProductId())) ? paymentParams.getProductId() : "");
        PaymentLogger.logPaymentRequest(trace);

        // Each guard logs "-1" to PaymentLogger but gives the callback its own result code, so the
        // logger code and the callback code can differ for the same failure.
        if (!initialized) {
            PaymentLogger.paymentFailed(trace, "-1", "payment module uninitialized");

            if (null != callback) {
                callback.onPaymentCallback(new XDGPaymentResult(60002, "SDK has not been initialized yet. Please initialize it first."), null);
            }
            return;
        }

        if (null == activity) {
            PaymentLogger.paymentFailed(trace, "-1", "invalid params: activity is null");
            if (null != callback) {
                callback.onPaymentCallback(new XDGPaymentResult(-1, "invalid params: activity is null"), null);
            }
            return;
        }


        // This Google purchase path is refused in CN; CN payments go through the pay overloads
        // instead.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            PaymentLogger.paymentFailed(trace, "-1", "invalid regionType");
            if (null != callback) {
                callback.onPaymentCallback(new XDGPaymentResult(60030, "your regionType is CN, Google Payment is not support."), null);
            }
            return;
        }

        if (paymentParams == null || TextUtils.isEmpty(paymentParams.getProductId())) {
            PaymentLogger.paymentFailed(trace, "-1", "invalid params");
            if (null != callback) {
                callback.onPaymentCallback(new XDGPaymentResult(60020, "invalid paymentParams, please check!"), null);
            }
            return;
        }

        // Login is checked after the parameters, so a request that is both unauthenticated and has
        // no product id reports the parameter error.
        if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            PaymentLogger.paymentFailed(trace, "-1", "user hasn't logged in");
            if (null != callback) {
                callback.onPaymentCallback(new XDGPaymentResult(-1, "user is null, please login first!"), null);
            }
            return;
        }

        IPaymentFeatures paymentFeatures = getPaymentFeaturesOrNull();
        if (paymentFeatures == null) {
            PaymentLogger.paymentFailed(trace, "-1", "no payment features available");
            if (null != callback) {
                callback.onPaymentCallback(new XDGPaymentResult(-1, "no payment features available"), null);
            }
            return;
        }

        // The same trace is passed on so the feature implementation logs the rest of the payment
        // under this request.
        paymentFeatures.payWithParams(activity, paymentParams, trace, callback);
    }

    @Override
    public void payWithProduct(String cpOrder, String productId, String roleId, String serverId,
                               String extras, XDGPaymentCallback<Object> callback) {

        // Unlike initiatePayment, this variant takes no Activity and no params object; it uses the
        // Activity stored by init and builds the params itself.
        if (CheckClickHelper.antiShakeClickWithTips()) return;

        // A null product id becomes "" only for the trace; the original value still goes into the
        // builder below.
        PaymentLogTrace trace = PaymentLogTrace.google(productId != null ? productId : "");
        PaymentLogger.logPaymentRequest(trace);

        if (!initialized) {

            PaymentLogger.paymentFailed(trace, "-1", "you must init sdk first!");
            if (null != callback) {
                callback.onPaymentCallback(new XDGPaymentResult(-1, "you must init sdk first!"), null);
            }
            return;
        }


        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            PaymentLogger.paymentFailed(trace, "-1", "your regionType is CN, Google Payment is not support.");
            if (null != callback) {
                callback.onPaymentCallback(new XDGPaymentResult(-1, "your regionType is CN, Google Payment is not support."), null);
            }
            return;
        }

        if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            PaymentLogger.paymentFailed(trace, "-1", "user is null, please login first!");
            if (null != callback) {
                callback.onPaymentCallback(new XDGPaymentResult(-1, "user is null, please login first!"), null);
            }
            return;
        }


        // The weak reference may already be cleared, for example after the init Activity was
        // destroyed, so a null here is reported as a finished Activity.
        Activity reallyActivity = null;
        if (mWeakRefActivity != null) {
            reallyActivity = mWeakRefActivity.get();
        }
        if (reallyActivity == null) {
            PaymentLogger.paymentFailed(trace, "-1", "init activity is Finished, can't handle payment");
            if (null != callback) {
                callback.onPaymentCallback(new XDGPaymentResult(-1, "init activity is Finished, can't handle payment"), null);
            }
            return;
        }

        IPaymentFeatures paymentFeatures = getPaymentFeaturesOrNull();
        if (paymentFeatures == null) {
            PaymentLogger.paymentFailed(trace, "-1", "no payment features available");
            if (null != callback) {
                callback.onPaymentCallback(new XDGPaymentResult(-1, "no payment features available"), null);
            }
            return;
        }
        // The builder maps cpOrder to the game order id and extras to ext; the product id is not
        // checked for emptiness in this method.
        paymentFeatures.payWithParams(reallyActivity, PaymentParams.newBuilder()
                .setGameOrderId(cpOrder)
                .setProductId(productId)
                .setRoleId(roleId)
                .setServerId(serverId)
                .setExt(extras)
                .build(), trace, callback);
    }


    @Override
    public void payWithWeb(String orderId, String productId, String productName, double payAmount,
                           String roleId, String serverId, String extras, XDGPaymentCallback<Object> webPaymentCallback) {

        // Builds a signed URL with query parameters and opens it in a region-specific web dialog.
        // checkPaymentEnvAvailable also calls it with a native pay callback when web pay is
        // chosen.
        if (CheckClickHelper.antiShakeClickWithTips()) return;

        PaymentLogTrace trace = PaymentLogTrace.web(productId != null ? productId : "");
        PaymentLogger.logPaymentRequest(trace);
        // The web trace is made active before any guard runs, so it stays active even when a guard
        // below returns early.
        PaymentLogger.setActiveWebTrace(trace);

        if (!initialized) {
            PaymentLogger.paymentFailed(trace, "-1", "you must init sdk first!");
            if (null != webPaymentCallback) {
                webPaymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "you must init sdk first!"), null);
            }
            return;
        }

        if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            PaymentLogger.paymentFailed(trace, "-1", "user is null, please login first!");
            if (null != webPaymentCallback) {
                webPaymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "user is null, please login first!"), null);
            }
            return;
        }

        // This guard and the URI-parse guard below report only to the callback and do not call
        // PaymentLogger.paymentFailed.
        if (TextUtils.isEmpty(serverId) || TextUtils.isEmpty(roleId)) {

            if (null != webPaymentCallback) {
                webPaymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "payWithWeb params exception, serverId or roleId is empty."), null);
            }

            return;
        }

        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        if (xdConfig == null) {
            XDLogger.e("xd config is null, error open web pay!");
            PaymentLogger.paymentFailed(trace, "-1", "xd config is null, error open web pay!");
            if (null != webPaymentCallback) {
                webPaymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "xd config is null, error open web pay!"), null);
            }
            return;
        }

        // An empty configured URL falls back to a base URL chosen by region.
        String webPayUrl = xdConfig.webPayUrl;
        if (TextUtils.isEmpty(webPayUrl)) {
            if (XDConfigManager.getInstance().isRegionTypeCN()) {
                webPayUrl = "https://pay-cn.example";
            } else {
                webPayUrl = "https://pay-global.example";
            }
        }

        Uri uri = null;
        try {
            // HostManager may rewrite the host before parsing; an exception from either step is
            // logged and leaves uri null, which the check below turns into a callback error.
            webPayUrl = HostManager.getReplacedHost(webPayUrl);
            uri = Uri.parse(webPayUrl);
        } catch (Exception e) {
            XDLogger.e(e.getMessage());
        }

        if (uri == null) {
            XDLogger.e("parse webPayUrl error, uri is null.");

            if (null != webPaymentCallback) {
                webPaymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "parse webPayUrl error, please check!"), null);
            }
            return;
        }

        // The loading indicator shown here is dismissed by the dialog callbacks below on
        // completion, cancel or error.
        if (mWeakRefActivity != null) {
            TDSToastManager.instance().showLoading(mWeakRefActivity.get());
        }

        // Keys go into a HashMap, so the parameter order in the final query string is not the
        // insertion order; HttpUtils.buildUri adds them to the parsed base URI.
        Map<String, String> valuesMap = new HashMap<>();
        valuesMap.put("orderId", orderId);
        valuesMap.put("productName", productName);
        // Double.toString gives the Java form of the amount, for example 6 becomes "6.0" and 0.1
        // becomes "0.1".
        valuesMap.put("payAmount", Double.toString(payAmount));
        valuesMap.put("serverId", serverId);
        valuesMap.put("roleId", roleId);
        // The region parameter is sent only when a target country or region is known; otherwise
        // the key is left out entirely.
        String regionCode = EnvHelper.getTargetCountryOrRegion();
        if (!TextUtils.isEmpty(regionCode)) {
            valuesMap.put("region", regionCode);
        }
        valuesMap.put("appId", xdConfig.appId);
        valuesMap.put("lang", Res.INSTANCE.getLang());
        valuesMap.put("productSkuCode", productId);
        valuesMap.put("extras", extras);
        valuesMap.put("eventSessionId", trace.getEventSessionId());
        valuesMap.put("platform", "Android");
        valuesMap.put("sdkVer", "6.32.0");
        // Sends "1" or "0" to say whether the WeChat app is installed on the device.
        valuesMap.put("wxApp", WeChatUtils.isWeChatAppInstalled(mWeakRefActivity.get()) ? "1" : "0");

        // Seconds since the epoch: 12345678 ms becomes "12345". Because of Java string
        // concatenation, a null productId, roleId or serverId enters the hash as the text "null".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The value is the MD5 hex of productId + roleId + serverId + timestamp + clientId,
        // followed by a comma and the same timestamp, so both the hash and the time it used are
        // sent.
        valuesMap.put("sign", SignHelper.md5(productId + roleId + serverId + timestamp + xdConfig.clientId) + "," + timestamp);
        // The redirect_uri for Custom Tabs is added only outside CN, which matches the non-CN
        // dialog below.
        if (!XDConfigManager.getInstance().isRegionTypeCN()) {
            valuesMap.put("redirect_uri", CustomTabUtils.getCCTRedirectUrl());
        }

        // Cloud is checked before sandbox, so if both report true the env is "cloud"; "local" is
        // sent only when neither applies.
        if (TapSDKHelper.isRunInCloud()) {
            valuesMap.put("env", "cloud");
        } else if (TapSDKHelper.isRunInSandbox()) {
            valuesMap.put("env", "sandbox");
        } else {
            valuesMap.put("env", "local");
        }

        Uri resultUri = HttpUtils.buildUri(uri, valuesMap);
        // The full URL, including the sign, is logged only when debug logging is enabled.
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("PayWithWeb load web url: " + resultUri.toString());
        }

        // The Activity is read again because the earlier uses of mWeakRefActivity did not stop the
        // call when it was cleared.
        Activity reallyActivity = null;
        if (mWeakRefActivity != null) {
            reallyActivity = mWeakRefActivity.get();
        }
        if (reallyActivity == null) {
            PaymentLogger.paymentFailed(trace, "-1", "activity is not available for showing payment dialog");
            if (null != webPaymentCallback) {
                webPaymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "activity is not available"), null);
            }
            return;
        }

        // CN uses a dialog titled from the "tds_payment_center" string resource; other regions use
        // WebPaymentFragment with the redirect URL set above.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            CNWebPayDialogFragment webPayDialog = CNWebPayDialogFragment
                    .newInstance(Res.getStringValue(mWeakRefActivity.get(), "tds_payment_center"),
                            resultUri.toString());
            // Each outcome logs to the trace, reports to the callback (0 completed, 1 cancelled,
            // -1 failed) and dismisses the loading indicator.
            webPayDialog.setWebPayCallback(new CNWebPayDialogFragment.WebPayCallback() {
                @Override
                public void payCompleted() {
                    PaymentLogger.paymentComplete(trace);
                    if (null != webPaymentCallback) {
                        webPaymentCallback.onPaymentCallback(new XDGPaymentResult(0, "payment completed."), null);
                    }

                    TDSToastManager.instance().dismiss();
                }

                @Override
                public void payCancel() {
                    PaymentLogger.paymentFailed(trace, "-1", "user cancel");
                    if (null != webPaymentCallback) {
                        webPaymentCallback.onPaymentCallback(new XDGPaymentResult(1, "payment cancelled"), null);
                    }

                    TDSToastManager.instance().dismiss();
                }

                @Override
                public void payFailed(int errCode, String errMsg) {
                    // The provider's errCode goes only to the logger; the callback always gets -1
                    // with the message.
                    PaymentLogger.paymentFailed(trace, String.valueOf(errCode), errMsg);
                    if (null != webPaymentCallback) {
                        webPaymentCallback.onPaymentCallback(new XDGPaymentResult(-1, errMsg), null);
                    }

                    TDSToastManager.instance().dismiss();
                }
            });
            // The framework FragmentManager of the init Activity is used, not a support-library
            // one.
            webPayDialog.show(reallyActivity.getFragmentManager(), "CNWebPayDialogFragment");
        } else {
            WebPaymentFragment webPaymentFragment = WebPaymentFragment.newInstance(resultUri.toString(),
                    new WebPaymentFragment.WebPayCallback() {

                        @Override
                        public void payCompleted() {
                            PaymentLogger.paymentComplete(trace);
                            if (null != webPaymentCallback) {
                                webPaymentCallback.onPaymentCallback(new XDGPaymentResult(0, "payment completed."), null);
                            }

                            TDSToastManager.instance().dismiss();
                        }

                        @Override
                        public void payCancel() {
                            // The cancel here is logged to the trace with code "1"; the CN cancel
                            // above logs "-1".
                            PaymentLogger.paymentFailed(trace, "1", "user cancel");
                            if (null != webPaymentCallback) {
                                webPaymentCallback.onPaymentCallback(new XDGPaymentResult(1, "payment cancelled"), null);
                            }

                            TDSToastManager.instance().dismiss();
                        }

                        @Override
                        public void payError(String errorMessage) {
                            PaymentLogger.paymentFailed(trace, "-1", "web pay error: " + errorMessage);
                            if (null != webPaymentCallback) {
                                webPaymentCallback.onPaymentCallback(new XDGPaymentResult(-1, errorMessage), null);
                            }

                            TDSToastManager.instance().dismiss();
                        }
                    });
            webPaymentFragment.show(reallyActivity.getFragmentManager(), "WebPaymentFragment");
        }
    }

    @Override
    public void queryWithProductIds(List<String> productIds, XDGPaymentCallback<List<GoogleProductDetails>> callback) {

        // This query is forwarded whatever the region; the callback is called without a null
        // check, so callers must pass one.
        if (CheckClickHelper.antiShakeClickWithTips()) return;

        if (!initialized) {

            callback.onPaymentCallback(new XDGPaymentResult(-1, "you must init sdk first!"), null);

            return;
        }

        IPaymentFeatures paymentFeatures = getPaymentFeaturesOrNull();
        if (paymentFeatures == null) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, "no payment features available"), null);
            return;
        }

        // Product ids are passed on unchanged, so checking empty or duplicate ids is left to the
        // features implementation.
        paymentFeatures.queryWithProductIds(productIds, callback);
    }

    @Override
    public void queryRestoredPurchases(XDGPaymentCallback<List<XDGPendingPurchase>> callback) {

        if (CheckClickHelper.antiShakeClickWithTips()) return;

        // Unlike the purchase methods, this query needs no logged-in user and creates no trace.
        if (!initialized) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, "you must init sdk first!"), null);
            return;
        }

        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, "your regionType is CN, query Google Purchase is not support."), null);
            return;
        }

        IPaymentFeatures paymentFeatures = getPaymentFeaturesOrNull();
        if (paymentFeatures == null) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, "no payment features available"), null);
            return;
        }

        // Restorable purchases are fetched through queryPromotionPurchases.
        paymentFeatures.queryPromotionPurchases(callback);
    }

    @Override
    public void restorePurchase(Activity activity, PaymentParams paymentParams, XDGPaymentCallback<Object> callback) {

        // The activity and params checks run before a trace exists, so these three failures reach
        // only the callback and are never logged to PaymentLogger.
        if (CheckClickHelper.antiShakeClickWithTips()) return;

        if (null == activity) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, "invalid params: activity is null"), null);
            return;
        }

        if (paymentParams == null) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, "invalid params: paymentParams is null"), null);
            return;
        }

        String productId = paymentParams.getProductId();
        if (TextUtils.isEmpty(productId)) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, "invalid params: productId is null or empty."), null);
            return;
        }

        // From here on every failure goes through handleRestorePurchaseError, which logs it under
        // this restore trace.
        PaymentLogTrace trace = PaymentLogTrace.googleRestore(productId);
        PaymentLogger.logPaymentRequest(trace);
        PaymentLogger.restoreStart(trace);

        if (!initialized) {
            handleRestorePurchaseError(trace, callback, "you must init sdk first!");
            return;
        }

        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            handleRestorePurchaseError(trace, callback, "your regionType is CN, restore Google Purchase is not support.");
            return;
        }

        if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            handleRestorePurchaseError(trace, callback, "user is null, please login first!");
            return;
        }

        IPaymentFeatures paymentFeatures = getPaymentFeaturesOrNull();
        if (paymentFeatures == null) {
            handleRestorePurchaseError(trace, callback, "no payment features available");
            return;
        }

        // handlePromotionPurchases carries out the restore, with the same trace and callback.
        paymentFeatures.handlePromotionPurchases(activity, paymentParams, trace, callback);
    }

    /**
     * Looks up the global Isc service by name and casts its result; an IscException is logged and
     * mapped to null, which every caller reports as "no payment features available".
     */
    private IPaymentFeatures getPaymentFeaturesOrNull() {
        try {
            return (IPaymentFeatures) IscServiceManager.service("XDPaymentGlobal")
                    .method("getPaymentFeatures")
                    .call();
        } catch (IscException e) {
            XDLogger.e("getPaymentFeatures error: " + e.getMessage());
            return null;
        }
    }

    /**
     * The callback is notified first, then the failure is logged under the trace and written to
     * the error log; a null callback only skips the first step.
     */
    private static void handleRestorePurchaseError(PaymentLogTrace trace, XDGPaymentCallback<Object> callback, String message) {
        if (callback != null) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, message), null);
        }
        PaymentLogger.paymentFailed(trace, "-1", message);
        XDLogger.e("restorePurchase error: " + message);
    }

    @Override
    public void checkRefundStatus(XDGPaymentCallback<Object> callback) {
        // Both refund-check entry points share one implementation.
        checkRefundStatusWithUI(callback);
    }

    @Override
    public void checkRefundStatusWithUI(XDGPaymentCallback<Object> callback) {
        // Login is checked before region here, the reverse of the order in the purchase methods;
        // each failure is only logged as a warning and sent to the callback.
        if (CheckClickHelper.antiShakeClickWithTips()) return;

        if (!initialized) {
            XDLogger.w("checkRefundStatus: Uninitialized SDK.");
            callback.onPaymentCallback(new XDGPaymentResult(-1, "you must init sdk first!"), null);
            return;
        }

        if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            XDLogger.w("checkRefundStatus: Not Logged In.");
            callback.onPaymentCallback(new XDGPaymentResult(-1, "user is null, please login first!"), null);
            return;
        }

        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            XDLogger.w("checkRefundStatus: Unsupported regionType.");
            callback.onPaymentCallback(new XDGPaymentResult(-1, "your regionType is CN, check refund status is not support."), null);
            return;
        }

        Activity reallyActivity = null;
        if (mWeakRefActivity != null) {
            reallyActivity = mWeakRefActivity.get();
        }
        if (reallyActivity == null) {
            XDLogger.w("checkRefundStatus: activity is not available.");
            callback.onPaymentCallback(new XDGPaymentResult(-1, "init activity is Finished, can't handle check refund status"), null);
            return;
        }

        IPaymentFeatures paymentFeatures = getPaymentFeaturesOrNull();
        if (paymentFeatures == null) {
            XDLogger.w("checkRefundStatus: no payment features available.");
            callback.onPaymentCallback(new XDGPaymentResult(-1, "no payment features available"), null);
            return;
        }

        // Passes the Activity stored by init, not one given by the caller.
        paymentFeatures.checkRefundStatusWithUI(reallyActivity, callback);
    }

    @Override
    public void queryProductList(List<String> productIds, final XDGPaymentCallback<List<ProductSkuInfo>> paymentCallback) {

        // The init flag is the only check here: no login or region guard runs before the network
        // request.
        if (CheckClickHelper.antiShakeClickWithTips()) return;

        if (!initialized) {

            paymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "you must init sdk first!"), null);

            return;
        }

        // The loading indicator is dismissed in both the success and the failure branch of the
        // observer.
        if (null != mWeakRefActivity) {
            TDSToastManager.instance().showLoading(mWeakRefActivity.get());
        }


        // The request runs on the RxJava io scheduler, and its result is delivered on the Android
        // main thread so the callbacks can touch UI.
        PaymentApiManager.queryGameProductSkuInfoV2(productIds).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkObserver<List<ProductSkuInfo>>() {
                    @Override
                    public void onRequestSuccess(List<ProductSkuInfo> productSkuInfoList) {

                        TDSToastManager.instance().dismiss();
                        // Success gives code 0 and the product list as returned by the API.
                        paymentCallback.onPaymentCallback(new XDGPaymentResult(0, "获取商品列表成功"), productSkuInfoList);
                    }

                    @Override
                    public void onRequestFailure(NetworkError error) {
                        TDSToastManager.instance().dismiss();
                        String errStr = error.getMessage();
                        XDLogger.e("queryProductList error: " + errStr);
                        paymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "获取商品列表失败: " + errStr), null);
                    }
                });

    }

    /**
     * 参数为 PayDetailsParams 的原生支付分支
     *
     * @param payParams      支付参数
     * @param paymentCallback 支付回调
     */
    @Override
    public void pay(PayDetailsParams payParams, XDGPaymentCallback<Object> paymentCallback) {

        // Aggregated CN payment with no fixed pay type: the user chooses the method in a checkout
        // dialog.
        if (CheckClickHelper.antiShakeClickWithTips()) return;

        // A null pay type makes needScanQRCodePay return true outside sandbox and cloud, so the
        // trace comes back and the checkout dialog is shown. In sandbox or cloud it returns false,
        // needUseWebPay returns true, and the request goes to payWithWeb, which gives null here.
        PaymentLogTrace trace = checkPaymentEnvAvailable(null, payParams, paymentCallback);
        if (trace == null) {
            return;
        }

        // 查询商品详情
        TDSGlobalPaymentComponent
                .getInstance()
                .queryGameProductSkuInfo(Collections.singletonList(payParams.getProductId()), EnvHelper.getTargetCountryOrRegion())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<List<ProductSkuInfo>>() {
                    @Override
                    public void onSuccess(List<ProductSkuInfo> productSkuInfoList) {
                        // An empty or null SKU list is reported through onPaymentCallbackReal, not
                        // through onPaymentCallback as the guard failures are.
                        if (productSkuInfoList == null || productSkuInfoList.isEmpty()) {
                            if (null != paymentCallback) {
                                paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1, "start pay process error, query product sku info result is null or empty."), null);
                            }
                            return;
                        }

                        // The query was for a single product id, so only the first SKU is used.
                        ProductSkuInfo skuInfo = productSkuInfoList.get(0);

                        CheckoutDialog dialog = CheckoutDialog.newInstance(payParams, skuInfo, trace, paymentCallback);
                        // The dialog is shown on the FragmentManager of the init Activity.
                        if (!dialog.isAdded()) {
                            dialog.show(mWeakRefActivity.get().getFragmentManager(), "CheckoutDialog");
                        }

                    }

                    @Override
                    public void onFailure(int errCode, XDGError error) {
                        if (null != paymentCallback) {
                            paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1, error.getMessage()), null);
                        }
                    }
                }));

    }

    /**
     * 参数为 PayDetailsParams 的原生支付分支
     *
     * @param payType        支付类型分支
     * @param payParams      支付参数
     * @param paymentCallback 支付回调
     */
    @Override
    public void pay(String payType, PayDetailsParams payParams, XDGPaymentCallback<Object> paymentCallback) {

        if (CheckClickHelper.antiShakeClickWithTips()) return;

        // Environment checks run before the pay type is checked. An unknown type outside sandbox
        // or cloud gets back the trace and is rejected below; in sandbox or cloud it is routed to
        // web pay first.
        PaymentLogTrace trace = checkPaymentEnvAvailable(payType, payParams, paymentCallback);
        if (trace == null) {
            return;
        }

        // Only these three pay type strings are accepted.
        if (!"Alipay".equals(payType) && !"WeChatPay".equals(payType) && !"CloudQuickPay".equals(payType)) {
            String errMsg = "unsupported payType:" + payType + ", please use defined type PayType.ALIPAY or PayType.WECHAT_PAY instead";
            if (null != paymentCallback) {
                paymentCallback.onPaymentCallback(new XDGPaymentResult(-1, errMsg), null);
            }
            XDLogger.e(errMsg);
            PaymentLogger.paymentFailed(trace, "-1", errMsg);
            return;
        }

        // Pay type and channel are both recorded as the pay type string.
        trace.setPaymentType(payType != null ? payType : "");
        trace.setPaymentChannel(payType != null ? payType : "");

        // 如果不支持该家 native 原生支付，则需要使用二维码支付
        if (needScanQRCodePay(payType)) {
            TDSToastManager.instance().showLoading(mWeakRefActivity.get());
            TDSGlobalPaymentComponent
                    .getInstance()
                    .queryGameProductSkuInfo(Collections.singletonList(payParams.getProductId()), EnvHelper.getTargetCountryOrRegion())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetRespObserver<>(new OnNetReqResultListener<List<ProductSkuInfo>>() {
                        @Override
                        public void onSuccess(List<ProductSkuInfo> productSkuInfoList) {
                            TDSToastManager.instance().dismiss();
                            if (productSkuInfoList == null || productSkuInfoList.isEmpty()) {
                                if (null != paymentCallback) {
                                    paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1, "start pay process error, query product sku info result is null or empty."), null);
                                }
                                return;
                            }

                            ProductSkuInfo skuInfo = productSkuInfoList.get(0);

                            CNPaymentComponent.startScanQRCodePaymentProcess(mWeakRefActivity.get(), payParams,
                                    skuInfo,
                                    PayChannelTypeBean.generateByPayType(payType),
                                    new XDGPurchaseEventParametersBean(payParams.getGameOrderId(),
                                            payParams.getProductId(),
                                            StringUtils.toDouble(skuInfo.salePrice),
                                            skuInfo.currency,
                                            "1"), trace, paymentCallback);
                        }

                        @Override
                        public void onFailure(int errCode, XDGError error) {
                            TDSToastManager.instance().dismiss();
                            String errorMessage = error.getMessage();
                            if (null != paymentCallback) {
                                paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1, errorMessage), null);
                            }
                        }
                    }));

            return;
        }

        AbsPayTask paymentImpl = null;

        // The installed check is repeated through the WeChat API helper; if that helper throws,
        // the error is only logged and a task is still created.
        if ("WeChatPay".equals(payType)) {
            try {
                if (!WXPayApiHelper.Companion.getInstance().isWXAppInstalled(mWeakRefActivity.get())) {
                    if (null != paymentCallback) {
                        paymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "WeChat App not installed"), null);
                    }
                    XDLogger.e("check wechat app installed status error: " + "WeChat App not installed");
                    PaymentLogger.paymentFailed(trace, "-1", "WeChat App not installed");
                    return;
                }
            } catch (Throwable e) {
                XDLogger.e("check wechat app installed status error: " + e.getMessage());
            }
            paymentImpl = new WechatPayTaskImpl();
        } else if ("Alipay".equals(payType)) {
            paymentImpl = new AlipayTaskImpl();
        } else {
            // The CloudQuickPay task comes from the service registered in init's CN branch; a
            // lookup failure or an object of the wrong type leaves paymentImpl null, which the
            // check below reports.
            try {
                Object object = IscServiceManager.service("XDPaymentUPPay")
                        .method("getUPPayTaskImpl")
                        .call();

                paymentImpl = ((AbsPayTask) object);
            } catch (IscException | ClassCastException e) {
                XDLogger.e("getUPPayTaskImpl error: " + e.getMessage());
            }
        }

        if (paymentImpl == null) {
            String errMsg = "get pay task impl error, payType: " + payType;

            if (paymentCallback != null) {
                paymentCallback.onPaymentCallback(new XDGPaymentResult(-1, errMsg), null);
            }

            XDLogger.e(errMsg);
            PaymentLogger.paymentFailed(trace, "-1", errMsg);
            return;
        }

        // The anonymous observer can capture only effectively final locals, and paymentImpl is
        // reassigned above, so an unchanging copy is made.
        AbsPayTask targetPayTaskImpl = paymentImpl;

        // 查询商品详情
        TDSGlobalPaymentComponent
                .getInstance()
                .queryGameProductSkuInfo(Collections.singletonList(payParams.getProductId()), EnvHelper.getTargetCountryOrRegion())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<List<ProductSkuInfo>>() {
                    @Override
                    public void onSuccess(List<ProductSkuInfo> productSkuInfoList) {
                        if (productSkuInfoList == null || productSkuInfoList.isEmpty()) {
                            if (null != paymentCallback) {
                                paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1, "start pay process error, query product sku info result is null or empty."), null);
                            }
                            return;
                        }

                        ProductSkuInfo skuInfo = productSkuInfoList.get(0);

                        // Ad purchase event data is built from the SKU and attached to the task
                        // before the native flow starts, so it is available when the purchase
                        // completes.
                        targetPayTaskImpl.setPurchaseEventParametersBean(new ADPurchaseEventParamsBean(payParams.getGameOrderId(),
                                payParams.getProductId(), StringUtils.toDouble(skuInfo.salePrice),
                                skuInfo.currency, "1", skuInfo.productSkuName, payType));

                        // The native pay process runs on the init Activity with the chosen task,
                        // the fetched SKU and the same trace.
                        TDSGlobalPaymentComponent.getInstance().startCNNativePayProcess(mWeakRefActivity.get(), targetPayTaskImpl, payParams, skuInfo, trace, paymentCallback);

                    }

                    @Override
                    public void onFailure(int errCode, XDGError error) {
                        String errorMessage = error.getMessage();
                        if (null != paymentCallback) {
                            paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1, errorMessage), null);
                        }

                    }
                }));
    }

    /**
     * Returns the trace when the caller should go on with native or QR payment. Returns null when
     * the request has already been handled, either by a failure sent to the callback or by a
     * hand-off to payWithWeb; callers must stop on null.
     */
    private PaymentLogTrace checkPaymentEnvAvailable(String payType, PayDetailsParams payParams, XDGPaymentCallback<Object> paymentCallback) {
        // The trace is created before the null check on payParams so that failure can also be
        // logged; it then uses "".
        String productId = payParams != null ? payParams.getProductId() : "";
        PaymentLogTrace trace = PaymentLogTrace.nativePay(productId != null ? productId : "");
        PaymentLogger.logPaymentRequest(trace);

        if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
            if (null != paymentCallback) {
                paymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "user is null, please login first!"), null);
            }
            XDLogger.e("user is null, please login first!");
            PaymentLogger.paymentFailed(trace, "-1", "user is null, please login first!");
            return null;
        }

        if (XDConfigManager.getInstance().getXdConfig() == null) {
            if (null != paymentCallback) {
                paymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "XDConfig is null, please check your XDConfig.json file"), null);
            }
            XDLogger.e("XDConfig is null, please check your XDConfig.json file");
            PaymentLogger.paymentFailed(trace, "-1", "XDConfig is null, please check your XDConfig.json file");
            return null;
        }

        // Only CN is allowed here, the reverse of the Google paths above.
        if (!XDConfigManager.getInstance().isRegionTypeCN()) {
            if (null != paymentCallback) {
                paymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "current regionType is not supported except RegionType.CN"), null);
            }
            XDLogger.e("current regionType is not supported except RegionType.CN");
            PaymentLogger.paymentFailed(trace, "-1", "current regionType is not supported except RegionType.CN");
            return null;
        }


        if (payParams == null) {
            if (null != paymentCallback) {
                paymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "PayDetailsParams is null, please check"), null);
            }
            XDLogger.e("PayDetailsParams is null, please check");
            PaymentLogger.paymentFailed(trace, "-1", "PayDetailsParams is null, please check");
            return null;
        }

        String serverId = payParams.getServerId();
        String roleId = payParams.getRoleId();

        // TextUtils.isEmpty treats both null and "" as empty, so either value fails this check.
        if (TextUtils.isEmpty(serverId) || TextUtils.isEmpty(roleId)) {
            if (null != paymentCallback) {
                paymentCallback.onPaymentCallback(new XDGPaymentResult(-1, "pay params exception, serverId or roleId is empty."), null);
            }

            PaymentLogger.paymentFailed(trace, "-1", "serverId or roleId is empty.");
            return null;
        }


        // 填充订单信息并注册内部回调
        if (null != paymentCallback) {
            // Order details and the inner callback are set on the caller's callback before the
            // route is chosen, so they apply to the web, QR and native paths alike.
            paymentCallback.fillOrderInfo(new XDGOrderInfo(
                    "",
                    payParams.getProductId(),
                    payParams.getRoleId(),
                    payParams.getServerId(),
                    payParams.getExt(),
                    3,
                    1,
                    payParams.getGameOrderId(),
                    false));

            // The inner callback logs completion and an ad purchase event only for code 0, but
            // shows the purchase result for every outcome, a null result included.
            paymentCallback.setInnerCallBack(new XDGPaymentCallback.InnerCallback<Object>() {
                @Override
                public void onPaymentCallback(XDGPaymentResult result, Object data) {
                    if (result != null && result.code == 0) {
                        PaymentLogger.paymentComplete(trace);

                        if (data instanceof ADPurchaseEventParamsBean) {
                            ADPurchaseEventParamsBean paramsBean = (ADPurchaseEventParamsBean) data;
                            try {
                                // Any exception from logging the ad event is caught so it cannot
                                // stop the purchase result from being shown; casting revenue to
                                // int drops the fraction, so 6.99 becomes 6.
                                ADsSdkHelper.logPurchaseEvent((new ADsPurchaseBean("", paramsBean.getProductName(), paramsBean.getProductID(), StringUtils.toInt(paramsBean.getQuantity()), paramsBean.getPaymentChannel(), paramsBean.getCurrency(), true, (int) paramsBean.getRevenue())));
                            } catch (Exception e) {
                                XDLogger.w("ADsSdkHelper logPurchaseEvent error: " + e.getMessage());
                            }
                        }
                    }
                    TDSGlobalPaymentComponent.getInstance().showPurchaseResult(mWeakRefActivity.get(), result, data, trace);
                }

            });
        }

        // The QR-code check comes first, so when a QR payment is needed the trace comes back even
        // if web pay would also apply.
        if (needScanQRCodePay(payType)) {
            return trace;
        }

        if (needUseWebPay(payType)) {
            // The same callback, now holding the order info and inner callback, goes to
            // payWithWeb, which creates and logs its own web trace; the native trace made here is
            // not used again.
            payWithWeb(payParams.getGameOrderId(), payParams.getProductId(),
                    payParams.getProductName(), payParams.getPayAmount(), payParams.getRoleId(),
                    payParams.getServerId(), payParams.getExt(), paymentCallback);
            return null;
        }

        return trace;
    }

    /**
     * 判断是否需要使用二维码支付
     * 1. 判断支付 支付类型
     * 2. 判断微信和支付宝是否安装
     *
     * @param payType 支付类型
     * @return true - 需要使用二维码支付
     */
    private boolean needScanQRCodePay(String payType) {
        // Sandbox and cloud never use QR codes; there checkPaymentEnvAvailable goes on to
        // needUseWebPay, which always returns true in those environments.
        if (TapSDKHelper.isRunInSandbox() || TapSDKHelper.isRunInCloud()) {
            return false;
        }

        if ("WeChatPay".equals(payType) && !WeChatUtils.isWeChatAppInstalled(mWeakRefActivity.get())) {
            return true;
        }

        if ("Alipay".equals(payType) && !AlipayApiHelper.isAlipayInstalledNative(mWeakRefActivity.get())) {
            return true;
        }

        if ("CloudQuickPay".equals(payType) && !AppUtils.checkApkExist(mWeakRefActivity.get(), "com.unionpay")) {
            return true;
        }

        // A null pay type (aggregated payment) always counts as needing QR here, while any unknown
        // non-null type returns false.
        return payType == null;
    }

    /**
     * 判断是否需要采用 web 支付：沙盒或云端环境下总是使用；否则在对应支付方式不可用时使用
     * @param payType 支付类型，如果为 null 则表示聚合支付，需要判断微信和支付宝是否安装
     * @return true - 需要使用 web 支付
     */
    private boolean needUseWebPay(String payType) {
        // Sandbox and cloud always use web pay; otherwise web pay is used only when the SDK for
        // the requested pay type is not enabled.
        if (TapSDKHelper.isRunInSandbox() || TapSDKHelper.isRunInCloud()) {
            return true;
        }

        if ("WeChatPay".equals(payType) && !WXPayApiHelper.Companion.getInstance().isWXPayEnable(mWeakRefActivity.get())) {
            return true;
        }

        if ("Alipay".equals(payType) && !AlipayApiHelper.isAlipayEnable()) {
            return true;
        }

        // The package check runs for every call outside sandbox or cloud, because its result is
        // also used by the null pay type case below.
        boolean isUnionPayCloudQuickPayEnable = AppUtils.checkApkExist(mWeakRefActivity.get(), "com.unionpay");
        if ("CloudQuickPay".equals(payType) && !isUnionPayCloudQuickPayEnable) {
            return true;
        }

        // With a null pay type, web pay is chosen only when WeChat Pay, Alipay and the package
        // check above are all unavailable.
        return payType == null && !WXPayApiHelper.Companion.getInstance().isWXPayEnable(mWeakRefActivity.get()) && !AlipayApiHelper.isAlipayEnable() && !isUnionPayCloudQuickPayEnable;
    }

}
