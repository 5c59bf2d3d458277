// Stand-in for com.android.billingclient.api.BillingClient of the Google Play Billing Library (8.x).
// It talks to StandInPlayStore, an in-process stand-in for the Play billing service that answers
// unpaid: no product details and a cancelled purchase flow, unless a test's own call says otherwise.
// Like the real service it answers every call on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public final class BillingClient {
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, unlike the Play Billing Library, which uses it to bind to the
     * Play Store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    public void startConnection(BillingClientStateListener listener) {
        if (state == CLOSED) {
            post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client was already closed and can't be reused. Please create another instance.")));
            return;
        }
        if (state == DISCONNECTED) {
            state = CONNECTING;
        }
        // Every connection attempt in this stub succeeds on a later main-looper turn, whereas the
        // library binds to the Play Store and can report BILLING_UNAVAILABLE or call
        // onBillingServiceDisconnected.
        post(() -> {
            if (state == CLOSED) {
                return;
            }
            state = CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    /** Closes the client for good; as with the real library, it does not call onBillingServiceDisconnected. */
    public void endConnection() {
        state = CLOSED;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onProductDetailsResponse(notConnected(),
                    new QueryProductDetailsResult(Collections.emptyList(), Collections.emptyList())));
            return;
        }
        QueryProductDetailsResult answer = StandInPlayStore.queryProductDetails(params.productList);
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), answer));
    }

    /**
     * Only says whether the purchase screen could be opened. What the user then does arrives
     * through the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen opens, unlike the library, and only the
        // first ProductDetailsParams in the list is sold.
        if (!isReady()) {
            return notConnected();
        }
        if (params.productDetailsParamsList.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product details were set.");
        }
        StandInPlayStore.Answer answer = StandInPlayStore.purchase(
                params.productDetailsParamsList.get(0).productDetails, params);
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(answer.result, answer.purchases));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onQueryPurchasesResponse(notConnected(), Collections.emptyList()));
            return;
        }
        List<Purchase> purchases = StandInPlayStore.ownedPurchases(params.productType);
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult answer = isReady() ? StandInPlayStore.acknowledge(params.purchaseToken) : notConnected();
        post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult answer = isReady() ? StandInPlayStore.consume(params.purchaseToken) : notConnected();
        post(() -> listener.onConsumeResponse(answer, params.purchaseToken));
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onBillingConfigResponse(notConnected(), null));
            return;
        }
        // The country here comes from the device's default Locale, which can be an empty string,
        // while the library reports the country of the Play account.
        BillingConfig config = new BillingConfig(StandInPlayStore.countryCode());
        post(() -> listener.onBillingConfigResponse(result(BillingResponseCode.OK, ""), config));
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static BillingResult notConnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
    }

    public static final class Builder {
        private PendingPurchasesParams pendingPurchasesParams;
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            this.pendingPurchasesParams = params;
            return this;
        }

        /** The stand-in service never drops a connection, so there is nothing to re-establish. */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (pendingPurchasesParams == null || !pendingPurchasesParams.oneTimeProducts) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(listener);
        }
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }
}
