package com.xd.intl.payment.entities;

/**
 * Response of order creation: the trade number, and the pay string (a channel SDK order string or
 * a QR code content) in payUrl.
 */
public class CheckPayResult {

    public String tradeNo;

    public String payUrl;

    /**
     * Compared with 1 before an Alipay payment to pick the Alipay SDK environment.
     */
    public int paymentEnvCode;

    /**
     * QR flow: order status polling interval in seconds; null means the default.
     */
    public Integer pollingTime;

    /**
     * QR flow: order expiry, epoch milliseconds; null means the default.
     */
    public Long timeExpire;
}
