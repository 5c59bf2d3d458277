/*
 * Exposes the payment API as a service registered under the name "XDPayment", with each static
 * method registered under its own name through IscMethod. All but one method pass their arguments
 * straight to the matching XDGPayment static method in the same order. checkRefundStatusWithUI
 * instead adapts the payment callback to a generic Callback<Boolean>, turning the result code into
 * a true or false outcome plus an optional XDGError.
 */
package com.xd.intl.payment;

import android.app.Activity;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.GoogleProductDetails;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import java.util.List;

@IscService(value = "XDPayment")
public class IscXDPaymentService {

    @IscMethod("init")
    public static void init(Activity activity) {
        XDGPayment.init(activity);
    }

    /**
     * The snake_case names are local only; values reach XDGPayment.payWithProduct by position, so
     * role, server, product, game order and ext must stay in this order.
     */
    @IscMethod(value = "payWithProduct")
    public static void payWithProduct( String role_id,
                                             String server_id,
                                             String product_id,
                                             String game_order_id,
                                             String ext_info,
                                             XDGPaymentCallback<Object> callback) {
        XDGPayment.payWithProduct(role_id, server_id, product_id, game_order_id, ext_info, callback);
    }

    @IscMethod(value = "payWithWeb")
    public static void payWithWeb(String role_id,
                                  String server_id,
                                  String productName,
                                  double amount,
                                  String currency,
                                  String game_order_id,
                                  String ext_info,
                                  XDGPaymentCallback<Object> callback){
        XDGPayment.payWithWeb(role_id, server_id, productName, amount, currency, game_order_id, ext_info, callback);
    }

    @IscMethod(value = "queryWithProductIds")
    public static void queryWithProductIds(List<String> productIds,
                                           XDGPaymentCallback<List<GoogleProductDetails>> callback) {
        XDGPayment.queryWithProductIds(productIds, callback);
    }

    @IscMethod(value = "queryProductList")
    public static void queryProductList(List<String> productIds,
                                        XDGPaymentCallback<List<ProductSkuInfo>> callback) {
        XDGPayment.queryProductList(productIds, callback);
    }

    @IscMethod("checkRefundStatusWithUI")
    public static void checkRefundStatusWithUI(Callback<Boolean> callback) {
        // Wraps the caller's Callback<Boolean> in an XDGPaymentCallback; the Object payload of the
        // payment result is dropped.
        XDGPayment.checkRefundStatusWithUI(new XDGPaymentCallback<Object>() {
            @Override
            public void onPaymentCallback(XDGPaymentResult paymentResult, Object o) {
                // Code 0 maps to true with no error; any other code, e.g. 1, maps to false with an
                // XDGError carrying that code and the result's debugMessage.
                if (paymentResult.code == 0) {
                    callback.onCallback(true, null);
                } else {
                    callback.onCallback(false, new XDGError(paymentResult.code, paymentResult.debugMessage));
                }
            }
        });
    }
}
