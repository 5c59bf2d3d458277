/*
 * Declares the payment module's abstract contract: initialisation, restoring and starting
 * purchases, several ways to pay (by details, by named channel, by product id, or by a web
 * amount), product and restored-purchase queries, and refund checks. Every operation reports
 * through an XDGPaymentCallback instead of a return value. Callers reach the shared instance
 * through the static getInstance, which hands back the object from XDPaymentCore, so they work
 * against this type rather than a concrete class.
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

abstract class AbsPaymentLib {

    /**
     * Delegates to XDPaymentCore.getInstance(); its result must be assignable to this type for
     * this to compile.
     */
    public static AbsPaymentLib getInstance() {
        return XDPaymentCore.getInstance();
    }

    public abstract void init(Activity activity);

    public abstract void restorePurchase(Activity activity, PaymentParams params, XDGPaymentCallback<Object> paymentCallback);


    public abstract void initiatePayment(Activity activity, PaymentParams params, XDGPaymentCallback<Object> paymentCallback);

    /**
     * Pays from a PayDetailsParams without naming a channel; the overload below takes the channel
     * name explicitly.
     */
    public abstract void pay(PayDetailsParams params,
                             XDGPaymentCallback<Object> paymentCallback);

    public abstract void pay(String payChannelName,
                             PayDetailsParams params,
                             XDGPaymentCallback<Object> paymentCallback);

    public abstract void payWithProduct(String roleId,
                                        String serverId,
                                        String productId,
                                        String gameOrderId,
                                        String ext,
                                        XDGPaymentCallback<Object> paymentCallback);

    /**
     * Web payment is priced by a product name, a raw amount and a currency rather than by a
     * product id.
     */
    public abstract void payWithWeb(String roleId,
                                    String serverId,
                                    String productName,
                                    double amount,
                                    String currency,
                                    String gameOrderId,
                                    String ext,
                                    XDGPaymentCallback<Object> paymentCallback);

    /**
     * Both query methods take product ids but deliver different element types:
     * GoogleProductDetails here, ProductSkuInfo in queryProductList.
     */
    public abstract void queryWithProductIds(List<String> productIds,
                                             XDGPaymentCallback<List<GoogleProductDetails>> callback);

    public abstract void queryProductList(List<String> productIds,
                                          XDGPaymentCallback<List<ProductSkuInfo>> callback);

    public abstract void queryRestoredPurchases(XDGPaymentCallback<List<XDGPendingPurchase>> callback);


    public abstract void checkRefundStatusWithUI(XDGPaymentCallback<Object> callback);

    public abstract void checkRefundStatus(XDGPaymentCallback<Object> callback);


}
