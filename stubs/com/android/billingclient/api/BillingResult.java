// Stand-in for com.android.billingclient.api.BillingResult of the Google Play Billing Library (8.x):
// a response code from BillingClient.BillingResponseCode and its debug message.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
