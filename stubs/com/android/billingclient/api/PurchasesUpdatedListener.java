// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener of the Google Play Billing
// Library (8.x): receives the outcome of a launched purchase flow (purchases is null unless OK).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
