// Stand-in for com.android.billingclient.api.Purchase of the Google Play Billing Library (8.x): an
// immutable snapshot of a purchase held by the stand-in store (StandInPlayStore).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String productId;
    private final String purchaseToken;
    private final String orderId;
    private final int purchaseState;
    private final boolean acknowledged;
    private final int quantity;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String productId, String purchaseToken, String orderId, int purchaseState, boolean acknowledged,
             int quantity, AccountIdentifiers accountIdentifiers) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.quantity = quantity;
        this.accountIdentifiers = accountIdentifiers;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Null for a purchase redeemed with a promo code. */
    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public int getQuantity() {
        return quantity;
    }

    /** Null when the purchase flow set neither obfuscated id. */
    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    Purchase acknowledged() {
        return new Purchase(productId, purchaseToken, orderId, purchaseState, true, quantity, accountIdentifiers);
    }

    @Override
    public String toString() {
        return "Purchase{productId='" + productId + "', orderId='" + orderId + "', purchaseState=" + purchaseState
                + ", acknowledged=" + acknowledged + ", quantity=" + quantity + ", purchaseToken='" + purchaseToken + "'}";
    }

    /**
     * Only PURCHASED is defined here; the library also has UNSPECIFIED_STATE (0) and PENDING (2),
     * so a pending purchase never reaches callers with this stub.
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
    }
}
