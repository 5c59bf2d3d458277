/*
 * Immutable record of one purchase, filled in a single constructor call; every field is final, so
 * a changed value needs a new object.
 */
package com.xd.intl.common.entities;

/**
 * A completed purchase as the ads SDK logs it (ADsSdkHelper.logPurchaseEvent). revenue is whole
 * currency units.
 */
public class ADsPurchaseBean {
    public final String orderId;
    public final String productName;
    public final String productId;
    public final int quantity;
    public final String paymentChannel;
    public final String currency;
    public final boolean isSuccess;
    /**
     * An int holds no fraction, so a price like 6.99 must be rounded or cut to 6 or 7 first.
     */
    public final int revenue;

    public ADsPurchaseBean(String orderId, String productName, String productId, int quantity,
                           String paymentChannel, String currency, boolean isSuccess, int revenue) {
        this.orderId = orderId;
        this.productName = productName;
        this.productId = productId;
        this.quantity = quantity;
        this.paymentChannel = paymentChannel;
        this.currency = currency;
        this.isSuccess = isSuccess;
        this.revenue = revenue;
    }
}
