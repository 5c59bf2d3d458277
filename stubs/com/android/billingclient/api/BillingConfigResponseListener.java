// Stand-in for com.android.billingclient.api.BillingConfigResponseListener of the Google Play
// Billing Library (8.x); billingConfig is null unless the result is OK.
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
