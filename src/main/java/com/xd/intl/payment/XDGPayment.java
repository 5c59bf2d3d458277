/*
 * Each static method fetches AbsPaymentLib.getInstance() and passes its arguments straight
 * through, so all payment state lives in that one shared instance. The callback's type follows the
 * result: Object for order, payment and refund flows, and lists of product details, SKU info or
 * pending purchases for the queries.
 */
package com.xd.intl.payment;

import android.app.Activity;

import com.xd.intl.payment.api.PayDetailsParams;
import com.xd.intl.payment.api.PaymentParams;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.GoogleProductDetails;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.XDGPendingPurchase;

import java.util.List;

/**
 * Public payment entry point of the SDK. AbsPaymentLib is package-private, so the host reaches it
 * only through these static methods. Arguments are in XDPaymentCore's order and are forwarded
 * unchanged.
 */
public class XDGPayment {

    /**
     * Never instantiated; only the static methods are used.
     */
    private XDGPayment() {
    }

    public static void init(Activity activity) {
        // Only init, initiatePayment and restorePurchase hand an Activity to the shared instance;
        // the pay and query methods pass none.
        AbsPaymentLib.getInstance().init(activity);
    }

    public static void initiatePayment(Activity activity, PaymentParams params, XDGPaymentCallback<Object> callback) {
        AbsPaymentLib.getInstance().initiatePayment(activity, params, callback);
    }

    public static void restorePurchase(Activity activity, PaymentParams params, XDGPaymentCallback<Object> callback) {
        AbsPaymentLib.getInstance().restorePurchase(activity, params, callback);
    }

    /**
     * CN: lets the user pick the pay channel in the checkout dialog.
     */
    public static void pay(PayDetailsParams params, XDGPaymentCallback<Object> callback) {
        // Both pay overloads take the same PayDetailsParams; this one names no channel, and the
        // other passes it as payType.
        AbsPaymentLib.getInstance().pay(params, callback);
    }

    /**
     * CN: pays through the given channel, "Alipay", "WeChatPay" or "CloudQuickPay".
     */
    public static void pay(String payType, PayDetailsParams params, XDGPaymentCallback<Object> callback) {
        AbsPaymentLib.getInstance().pay(payType, params, callback);
    }

    public static void payWithProduct(String gameOrderId, String productId, String roleId, String serverId,
                                      String ext, XDGPaymentCallback<Object> callback) {
        // Order and product ids go as separate strings here, whereas pay bundles them in
        // PayDetailsParams.
        AbsPaymentLib.getInstance().payWithProduct(gameOrderId, productId, roleId, serverId, ext, callback);
    }

    public static void payWithWeb(String gameOrderId, String productId, String productName, double payAmount,
                                  String roleId, String serverId, String ext, XDGPaymentCallback<Object> callback) {
        // Unlike payWithProduct, this also forwards productName and a double payAmount.
        AbsPaymentLib.getInstance().payWithWeb(gameOrderId, productId, productName, payAmount, roleId, serverId, ext, callback);
    }

    public static void queryWithProductIds(List<String> productIds, XDGPaymentCallback<List<GoogleProductDetails>> callback) {
        // Takes the same productIds input as queryProductList, but the results arrive as
        // GoogleProductDetails rather than ProductSkuInfo.
        AbsPaymentLib.getInstance().queryWithProductIds(productIds, callback);
    }

    public static void queryProductList(List<String> productIds, XDGPaymentCallback<List<ProductSkuInfo>> callback) {
        AbsPaymentLib.getInstance().queryProductList(productIds, callback);
    }

    public static void queryRestoredPurchases(XDGPaymentCallback<List<XDGPendingPurchase>> callback) {
        AbsPaymentLib.getInstance().queryRestoredPurchases(callback);
    }

    public static void checkRefundStatusWithUI(XDGPaymentCallback<Object> callback) {
        // This and checkRefundStatus forward only the callback and differ only in the
        // AbsPaymentLib method they call.
        AbsPaymentLib.getInstance().checkRefundStatusWithUI(callback);
    }

    public static void checkRefundStatus(XDGPaymentCallback<Object> callback) {
        AbsPaymentLib.getInstance().checkRefundStatus(callback);
    }
}
