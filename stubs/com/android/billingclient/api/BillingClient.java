package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play Billing client, answering from PlayStore. Callbacks arrive on the main
 * thread, as the real client's do.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build checks nothing; Play Billing's build throws when pending
         * purchases are not enabled or no listener is set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = PlayStore.available;
            stateListener.onBillingSetupFinished(ready
                    ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is unavailable on this device"));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers OK even before startConnection and ignores the product type; Play Billing fails a
     * query on a disconnected client.
     */
    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), PlayStore.ownedPurchases()));
    }

    public void queryProductDetailsAsync(List<String> productIds, ProductDetailsResponseListener responseListener) {
        main.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (String productId : productIds) {
                if (PlayStore.products.containsKey(productId)) {
                    found.add(PlayStore.products.get(productId));
                }
            }
            responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
        });
    }

    /** Shows the purchase screen; its outcome arrives at the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, ProductDetails productDetails) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing client not connected");
        }
        int code = PlayStore.nextFlowResult;
        // Each flow uses up the result that was set, so the next flow ends in ERROR unless a test
        // sets it again; no purchase screen is shown.
        PlayStore.nextFlowResult = BillingResponseCode.ERROR;
        main.post(() -> {
            if (code != BillingResponseCode.OK) {
                listener.onPurchasesUpdated(result(code, code == BillingResponseCode.USER_CANCELED
                        ? "User canceled" : "Payment was not completed"), null);
                return;
            }
            Purchase purchase = PlayStore.newPurchase(productDetails.getProductId(), false);
            PlayStore.owned.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        });
        return result(BillingResponseCode.OK, "");
    }

    /** Uses up a purchase, so it is no longer owned. */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener responseListener) {
        main.post(() -> {
            boolean removed = PlayStore.owned.removeIf(p -> p.getPurchaseToken().equals(purchaseToken));
            // An unowned token gets ITEM_UNAVAILABLE here; Play Billing answers ITEM_NOT_OWNED.
            responseListener.onConsumeResponse(removed
                    ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_UNAVAILABLE, "Purchase not owned"), purchaseToken);
        });
    }
}
