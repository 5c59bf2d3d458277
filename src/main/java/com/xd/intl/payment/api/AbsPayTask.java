package com.xd.intl.payment.api;

import android.app.Activity;

import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.ADPurchaseEventParamsBean;

/**
 * A native CN payment channel. It launches the channel's SDK with the pay string of the order the
 * server created, and reports the result through the callback with the purchase event bean as data.
 */
public abstract class AbsPayTask {

    private ADPurchaseEventParamsBean purchaseEventParametersBean;

    /**
     * @param activity     may be null when the paying Activity has been collected
     * @param orderInfoStr the server's payUrl: the channel SDK's order string
     */
    public abstract void goRealPay(Activity activity, String orderInfoStr, XDGPaymentCallback<Object> paymentCallback);

    /**
     * The pay type name shared with PayChannelTypeBean and the checkout's DisplayType:
     * "Alipay", "WeChatPay" or "CloudQuickPay".
     */
    public abstract String getPayChannelName();

    /**
     * Sent as the order's channel type when the order is created (4 is Alipay).
     */
    public abstract int getPayChannelType();

    public ADPurchaseEventParamsBean getPurchaseEventParametersBean() {
        return purchaseEventParametersBean;
    }

    public void setPurchaseEventParametersBean(ADPurchaseEventParamsBean purchaseEventParametersBean) {
        this.purchaseEventParametersBean = purchaseEventParametersBean;
    }
}
