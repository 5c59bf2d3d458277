// Stand-in for com.android.billingclient.api.ProductDetails of the Google Play Billing Library (8.x):
// a one-time product as the stand-in store (StandInPlayStore) lists it, with one purchase option.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String name;
    private final String description;
    private final List<OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList;

    ProductDetails(String productId, String productType, String title, String name, String description,
                   List<OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.name = name;
        this.description = description;
        this.oneTimePurchaseOfferDetailsList = oneTimePurchaseOfferDetailsList;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Titles built by StandInPlayStore equal the name, while the library's title carries the app
     * name in parentheses after the product name.
     */
    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** Null for products that are not one-time products. */
    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimePurchaseOfferDetailsList == null ? null : Collections.unmodifiableList(oneTimePurchaseOfferDetailsList);
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', productType='" + productType + "', title='" + title
                + "', name='" + name + "', description='" + description + "', oneTimePurchaseOfferDetails="
                + oneTimePurchaseOfferDetailsList + "}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String offerToken;
        private final String offerId;
        private final String purchaseOptionId;
        private final Long fullPriceMicros;
        private final List<String> offerTags;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode,
                                    String offerToken, String offerId, String purchaseOptionId,
                                    Long fullPriceMicros, List<String> offerTags) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.offerToken = offerToken;
            this.offerId = offerId;
            this.purchaseOptionId = purchaseOptionId;
            this.fullPriceMicros = fullPriceMicros;
            this.offerTags = offerTags;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getOfferToken() {
            return offerToken;
        }

        /** Null for the base purchase option (no discount offer). */
        public String getOfferId() {
            return offerId;
        }

        public String getPurchaseOptionId() {
            return purchaseOptionId;
        }

        /** Null unless this is a discounted offer. */
        public Long getFullPriceMicros() {
            return fullPriceMicros;
        }

        public List<String> getOfferTags() {
            return offerTags;
        }

        @Override
        public String toString() {
            return "OneTimePurchaseOfferDetails{formattedPrice='" + formattedPrice + "', priceAmountMicros="
                    + priceAmountMicros + ", priceCurrencyCode='" + priceCurrencyCode + "', purchaseOptionId='"
                    + purchaseOptionId + "'}";
        }
    }
}
