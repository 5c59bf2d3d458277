/*
 * Generic payment callback: subclasses implement onPaymentCallback, while producers call
 * onPaymentCallbackReal so an optional inner listener also sees each result. It carries a public,
 * mutable order record that the payment flow can fill or update, such as writing the server trade
 * number into it.
 */
package com.xd.intl.payment.callback;

import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.wallet.XDGPaymentResult;

/**
 * <p> SDK 支付回调</p>
 */
public abstract class XDGPaymentCallback<T> {

    private InnerCallback<T> innerCallback;

    public XDGOrderInfo originOrderInfo;

    public XDGPaymentCallback() {
    }

    public XDGPaymentCallback(XDGOrderInfo originOrderInfo) {
        this.originOrderInfo = originOrderInfo;
    }

    /**
     * 回调入口
     *
     * @param paymentResult
     * @param t
     */
    public void onPaymentCallbackReal(XDGPaymentResult paymentResult, T t) {
        // The subclass handler runs first and the inner callback second, both with the same result
        // and payload.
        onPaymentCallback(paymentResult, t);
        if (null != innerCallback) {
            innerCallback.onPaymentCallback(paymentResult, t);
        }
    }

    /**
     * 回调接口
     *
     * @param paymentResult
     * @param t
     */
    public abstract void onPaymentCallback(XDGPaymentResult paymentResult, T t);


    public void fillOrderInfo(XDGOrderInfo originOrderInfo) {
        this.originOrderInfo = originOrderInfo;
    }


    /**
     * Holds one inner callback; a later call replaces it, and null stops the forwarding.
     */
    public void setInnerCallBack(InnerCallback<T> callBack) {
        this.innerCallback = callBack;
    }

    public interface InnerCallback<R> {
        void onPaymentCallback(XDGPaymentResult paymentResult, R r);
    }
}
