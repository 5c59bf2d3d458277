// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener of the Google Play
// Billing Library (8.x).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
