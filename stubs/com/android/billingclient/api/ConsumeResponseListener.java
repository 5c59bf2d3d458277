// Stand-in for com.android.billingclient.api.ConsumeResponseListener of the Google Play Billing
// Library (8.x).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
