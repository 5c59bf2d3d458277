// Stand-in for com.android.billingclient.api.UnfetchedProduct of the Google Play Billing Library
// (8.x): a queried product the store returned no details for, with the reason.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    private final String productId;
    private final int statusCode;

    UnfetchedProduct(String productId, int statusCode) {
        this.productId = productId;
        this.statusCode = statusCode;
    }

    public String getProductId() {
        return productId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public @interface StatusCode {
        int PRODUCT_NOT_FOUND = 3;
    }
}
