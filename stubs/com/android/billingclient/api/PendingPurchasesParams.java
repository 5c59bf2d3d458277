// Stand-in for com.android.billingclient.api.PendingPurchasesParams of the Google Play Billing
// Library (8.x): whether the app accepts pending one-time purchases.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    final boolean oneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts) {
        this.oneTimeProducts = oneTimeProducts;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean oneTimeProducts;

        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            oneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams(oneTimeProducts);
        }
    }
}
