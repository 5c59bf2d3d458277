// Stand-in for the Google Play billing service behind the Play Billing Library: one in-process store
// that every BillingClient of the process talks to. It answers unpaid by default: it lists no
// products (every queried id comes back as an UnfetchedProduct) and the user cancels every purchase
// screen. Only a test's own call adds products, owned purchases, or makes the next purchase paid.
// Purchases it sells stay owned until consumed, as with the real service.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class StandInPlayStore {

    /** What the user does on the next purchase screen that offers a payment. */
    public enum NextPurchase {
        /** The user backs out (the default). */
        CANCEL,
        /** The user pays. */
        PAY
    }

    private static final Object LOCK = new Object();
    private static final Random RANDOM = new Random();
    private static final Map<String, ProductDetails> PRODUCTS = new LinkedHashMap<>();
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static final List<String> CONSUMED = new ArrayList<>();
    private static final List<String> ACKNOWLEDGED = new ArrayList<>();
    private static NextPurchase nextPurchase = NextPurchase.CANCEL;

    private StandInPlayStore() {
    }

    /** Lists a one-time (inapp) product, e.g. addProduct("gem_100", "100 Gems", 4_990_000L, "USD"). */
    public static void addProduct(String productId, String name, long priceAmountMicros, String priceCurrencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance(priceCurrencyCode));
        ProductDetails.OneTimePurchaseOfferDetails offer = new ProductDetails.OneTimePurchaseOfferDetails(
                format.format(priceAmountMicros / 1_000_000.0), priceAmountMicros, priceCurrencyCode,
                UUID.randomUUID().toString(), null, "base", null, Collections.emptyList());
        synchronized (LOCK) {
            PRODUCTS.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP, name, name, "",
                    Collections.singletonList(offer)));
        }
    }

    /** Arms the answer of the next purchase screen; it is used once, then the store answers CANCEL again. */
    public static void setNextPurchase(NextPurchase answer) {
        synchronized (LOCK) {
            nextPurchase = answer;
        }
    }

    /**
     * An earlier paid purchase of this app that was never consumed (a lost order). While it is
     * owned, buying the same product again answers ITEM_ALREADY_OWNED.
     */
    public static Purchase addOwnedPurchase(String productId, String obfuscatedProfileId) {
        return own(productId, newOrderId(), new AccountIdentifiers(obfuscatedProfileId));
    }

    /** A product redeemed with a promo code in the Play Store: owned, with no order id and no account ids. */
    public static Purchase addPromoCodePurchase(String productId) {
        return own(productId, null, null);
    }

    /** Purchases owned now (paid, not yet consumed). */
    public static List<Purchase> getOwnedPurchases() {
        synchronized (LOCK) {
            return new ArrayList<>(OWNED);
        }
    }

    public static List<String> getConsumedTokens() {
        synchronized (LOCK) {
            return new ArrayList<>(CONSUMED);
        }
    }

    public static List<String> getAcknowledgedTokens() {
        synchronized (LOCK) {
            return new ArrayList<>(ACKNOWLEDGED);
        }
    }

    /** Back to an empty, unpaid store. */
    public static void reset() {
        synchronized (LOCK) {
            PRODUCTS.clear();
            OWNED.clear();
            CONSUMED.clear();
            ACKNOWLEDGED.clear();
            nextPurchase = NextPurchase.CANCEL;
        }
    }

    // ---- the service side, called by BillingClient ----

    static final class Answer {
        final BillingResult result;
        final List<Purchase> purchases;

        Answer(int responseCode, String debugMessage, List<Purchase> purchases) {
            this.result = BillingClient.result(responseCode, debugMessage);
            this.purchases = purchases;
        }
    }

    static String countryCode() {
        return Locale.getDefault().getCountry();
    }

    static QueryProductDetailsResult queryProductDetails(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> fetched = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        synchronized (LOCK) {
            for (QueryProductDetailsParams.Product product : products) {
                ProductDetails details = PRODUCTS.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    fetched.add(details);
                } else {
                    unfetched.add(new UnfetchedProduct(product.productId, UnfetchedProduct.StatusCode.PRODUCT_NOT_FOUND));
                }
            }
        }
        return new QueryProductDetailsResult(fetched, unfetched);
    }

    /** The user's answer on the purchase screen for this product. */
    static Answer purchase(ProductDetails productDetails, BillingFlowParams params) {
        String productId = productDetails.getProductId();
        synchronized (LOCK) {
            if (!PRODUCTS.containsKey(productId)) {
                return new Answer(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.", null);
            }
            for (Purchase owned : OWNED) {
                if (owned.getProducts().contains(productId)) {
                    return new Answer(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.", null);
                }
            }
            NextPurchase answer = nextPurchase;
            nextPurchase = NextPurchase.CANCEL;
            if (answer == NextPurchase.CANCEL) {
                return new Answer(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled.", null);
            }
            AccountIdentifiers ids = params.obfuscatedAccountId == null && params.obfuscatedProfileId == null
                    ? null : new AccountIdentifiers(params.obfuscatedProfileId);
            Purchase purchase = own(productId, newOrderId(), ids);
            return new Answer(BillingClient.BillingResponseCode.OK, "", Collections.singletonList(purchase));
        }
    }

    static List<Purchase> ownedPurchases(String productType) {
        if (!BillingClient.ProductType.INAPP.equals(productType)) {
            return Collections.emptyList();
        }
        return getOwnedPurchases();
    }

    static BillingResult acknowledge(String purchaseToken) {
        synchronized (LOCK) {
            int index = indexOf(purchaseToken);
            if (index < 0) {
                return notOwned();
            }
            OWNED.set(index, OWNED.get(index).acknowledged());
            if (!ACKNOWLEDGED.contains(purchaseToken)) {
                ACKNOWLEDGED.add(purchaseToken);
            }
            return BillingClient.result(BillingClient.BillingResponseCode.OK, "");
        }
    }

    /** A consumed purchase leaves the owned list, so its product can be bought again. */
    static BillingResult consume(String purchaseToken) {
        synchronized (LOCK) {
            int index = indexOf(purchaseToken);
            if (index < 0) {
                return notOwned();
            }
            OWNED.remove(index);
            CONSUMED.add(purchaseToken);
            return BillingClient.result(BillingClient.BillingResponseCode.OK, "");
        }
    }

    private static BillingResult notOwned() {
        return BillingClient.result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
    }

    private static Purchase own(String productId, String orderId, AccountIdentifiers ids) {
        Purchase purchase = new Purchase(productId, UUID.randomUUID().toString() + UUID.randomUUID(), orderId,
                Purchase.PurchaseState.PURCHASED, false, 1, ids);
        synchronized (LOCK) {
            OWNED.add(purchase);
        }
        return purchase;
    }

    private static int indexOf(String purchaseToken) {
        for (int i = 0; i < OWNED.size(); i++) {
            if (OWNED.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }

    private static String newOrderId() {
        return String.format(Locale.ROOT, "GPA.%04d-%04d-%04d-%05d", RANDOM.nextInt(10_000), RANDOM.nextInt(10_000),
                RANDOM.nextInt(10_000), RANDOM.nextInt(100_000));
    }
}
