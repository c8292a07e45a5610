package com.android.billingclient.api;

/**
 * Stand-in for a Play product's details: id, name and one-time price.
 */
public class ProductDetails {
    private final String productId;
    private final String name;
    private final String formattedPrice;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    ProductDetails(String productId, String name, String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.name = name;
        this.formattedPrice = formattedPrice;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    /**
     * Play Billing's ProductDetails has no price getters of its own; its price sits in
     * getOneTimePurchaseOfferDetails().
     */
    public String getFormattedPrice() {
        return formattedPrice;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
