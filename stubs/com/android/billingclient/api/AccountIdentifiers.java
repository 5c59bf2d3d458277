// Stand-in for com.android.billingclient.api.AccountIdentifiers of the Google Play Billing Library
// (8.x): the obfuscated profile id the app set on BillingFlowParams, returned on its purchase (the
// SDK reads back no other id).
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedProfileId) {
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
