package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Play Store behind the Play Billing stand-in, set by a test or a try: which products exist
 * at what price, and which purchases the user owns. By default billing is available, the store
 * has no products, the user owns nothing and a purchase flow ends unpaid; only a test's own call
 * makes a purchase paid.
 */
public final class PlayStore {
    static boolean available = true;
    static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static int nextFlowResult = BillingClient.BillingResponseCode.ERROR;
    private static int orders;

    private PlayStore() {
    }

    public static void reset() {
        available = true;
        products.clear();
        owned.clear();
        nextFlowResult = BillingClient.BillingResponseCode.ERROR;
    }

    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public static void addProduct(String productId, String name, String formattedPrice, long priceAmountMicros, String currencyCode) {
        products.put(productId, new ProductDetails(productId, name, formattedPrice, priceAmountMicros, currencyCode));
    }

    /** A paid purchase the user owns; acknowledged when it was already delivered. */
    public static Purchase addOwnedPurchase(String productId, boolean acknowledged) {
        Purchase purchase = newPurchase(productId, acknowledged);
        owned.add(purchase);
        return purchase;
    }

    /** How the next purchase flow ends: OK pays it, any other code fails it with that code. */
    public static void setNextFlowResult(int responseCode) {
        nextFlowResult = responseCode;
    }

    public static List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned);
    }

    static Purchase newPurchase(String productId, boolean acknowledged) {
        orders++;
        return new Purchase("GPA.0000-" + orders, productId, "token-" + orders, Purchase.PurchaseState.PURCHASED, 1, acknowledged);
    }
}
