// Stand-in for com.android.billingclient.api.BillingConfig of the Google Play Billing Library (8.x):
// the country of the user's Play account.
package com.android.billingclient.api;

public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
