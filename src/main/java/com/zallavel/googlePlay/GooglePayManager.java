/*
 * Runs in-app purchases over one shared BillingClient kept in static state. CheckNoPayOrder
 * records the listener and goods id, connects, settles every paid purchase still on the account,
 * and can then open the purchase flow. Billing answers that flow later through onPurchasesUpdated,
 * which reads the listener, goods id and product details stored on the way. A purchase is always
 * consumed before the listener hears of its success, so a failed consume gives PayFail and no
 * reward. ResumePayData and getPrice reuse the same connection, and Destroy drops both the client
 * and the listener.
 */
package com.zallavel.googlePlay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.SdkManager;
import com.zallavel.lib_commons.GetPriceListener;
import com.zallavel.lib_commons.PayResumeListener;
import com.zallavel.lib_commons.SfIsPayOrderListener;
import com.zallavel.sdk_manager.PlatformManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Purchases, restores and prices through Google Play Billing. Only a purchase that billing reports
 * as paid is ever delivered.
 */
public class GooglePayManager {
    private static final String PAY_METHOD = "GooglePlay";
    /**
     * Shared by every call; connect reuses it while it is ready and replaces it otherwise.
     */
    private static BillingClient billingClient;
    /**
     * Set by CheckNoPayOrder and read by onPurchasesUpdated, which has no other way to reach the
     * caller; while null, purchase updates are dropped.
     */
    private static SfIsPayOrderListener payListener;
    /**
     * Goods id from the latest CheckNoPayOrder; it picks the WithGoods success callbacks over the
     * plain ones.
     */
    private static String payGoodsId;
    /**
     * Details of the product last sent to the purchase flow, used to name and price the purchases
     * that come back.
     */
    private static ProductDetails payProduct;

    /**
     * Same as the full form with a null goods id, so results come through the callbacks without
     * WithGoods.
     */
    public static void CheckNoPayOrder(Activity activity, int payType, double saleNum, String productKey, String packageName, SfIsPayOrderListener listener) {
        CheckNoPayOrder(activity, payType, saleNum, productKey, packageName, null, listener);
    }

    /**
     * Connects, then delivers the unfinished orders: a paid purchase not yet rewarded goes to
     * BePayAndReward (and is consumed), one already delivered and still owned to BePayNotReward,
     * in their WithGoods forms when a goods id is given. With an activity it then buys productKey;
     * with none it only scans.
     */
    public static void CheckNoPayOrder(Activity activity, int payType, double saleNum, String productKey, String packageName, String goodsId, SfIsPayOrderListener listener) {
        // Stored before connecting because purchase updates reach the billing listener, not this
        // call's lambdas; a later call replaces them for every update still to come.
        payListener = listener;
        payGoodsId = goodsId;
        // Only INAPP purchases are scanned; each paid one is settled on its own, and the buy below
        // starts without waiting for those to finish.
        connect(activity, () -> billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, (result, purchases) -> {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    deliverUnfinished(purchase, goodsId, listener);
                }
            }
            // A null activity turns the call into a scan that settles orders without buying.
            if (activity != null) {
                buy(activity, productKey, listener);
            }
        }), result -> listener.PayFail(result.getResponseCode(), result.getDebugMessage()));
    }

    /**
     * Runs onReady once a ready client exists, or passes the setup result to onFailed; callers
     * touch billingClient only inside onReady.
     */
    private static void connect(Context context, Runnable onReady, Consumer<BillingResult> onFailed) {
        if (billingClient != null && billingClient.isReady()) {
            onReady.run();
            return;
        }
        // A null context falls back to SdkManager.context; a client that exists but is not ready
        // is replaced, not reconnected.
        billingClient = BillingClient.newBuilder(context != null ? context : SdkManager.context)
                .setListener(GooglePayManager::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();
        // Any setup code other than OK, such as BILLING_UNAVAILABLE, goes to onFailed.
        billingClient.startConnection(result -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                onReady.run();
            } else {
                onFailed.accept(result);
            }
        });
    }

    /** Looks up one product's details; answers null when the product is unknown. */
    private static void productDetails(String productId, Consumer<ProductDetails> answer) {
        // An empty list, whatever the result code, becomes null.
        billingClient.queryProductDetailsAsync(Collections.singletonList(productId),
                (result, details) -> answer.accept(details.isEmpty() ? null : details.get(0)));
    }

    private static float amount(ProductDetails details) {
        // Micros to currency units as a float: 4_990_000 micros gives 4.99, and null details give
        // 0.
        return details == null ? 0 : details.getPriceAmountMicros() / 1_000_000f;
    }

    private static void deliverUnfinished(Purchase purchase, String goodsId, SfIsPayOrderListener listener) {
        // Only the first product of the purchase is priced and reported.
        String productId = purchase.getProducts().get(0);
        productDetails(productId, details -> {
            // Missing details do not stop delivery: the name falls back to the product id, the
            // price to an empty string and the amount to 0.
            String name = details == null ? productId : details.getName();
            String price = details == null ? "" : details.getFormattedPrice();
            float amount = amount(details);
            // An acknowledged purchase is reported as still owned and is not consumed; the return
            // keeps it out of the reward path below.
            if (purchase.isAcknowledged()) {
                if (goodsId != null) {
                    // This form carries the order id and the goods id; the plain form ends with
                    // the purchase token instead.
                    listener.BePayNotRewardWithGoods(purchase.getOrderId(), name, price, String.valueOf(amount), productId, PAY_METHOD, goodsId);
                } else {
                    listener.BePayNotReward(name, price, String.valueOf(amount), productId, PAY_METHOD, purchase.getPurchaseToken());
                }
                return;
            }
            // Consume first, so the reward goes out only after billing has used the purchase up; a
            // failed consume sends PayFail instead.
            consume(purchase, listener, () -> {
                if (goodsId != null) {
                    // This form gets the amount as a float and no formatted price, unlike
                    // BePayAndReward.
                    listener.BePayAndRewardWithGoods(purchase.getOrderId(), name, amount, productId, PAY_METHOD, purchase.getPurchaseToken(), goodsId);
                } else {
                    listener.BePayAndReward(name, price, amount, productId, PAY_METHOD, purchase.getPurchaseToken());
                }
            });
        });
    }

    /**
     * Needs a ready client, so it is called only from CheckNoPayOrder's onReady.
     */
    private static void buy(Activity activity, String productKey, SfIsPayOrderListener listener) {
        productDetails(productKey, details -> {
            if (details == null) {
                // An id that matches no product is reported as ITEM_UNAVAILABLE, and no flow
                // opens.
                listener.PayFail(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product: " + productKey);
                return;
            }
            // Stored before the launch so onPurchasesUpdated can name the result; a second buy
            // before the first returns overwrites it.
            payProduct = details;
            BillingResult launch = billingClient.launchBillingFlow(activity, details);
            // Only a failure to open the flow is reported here; the flow's outcome arrives later
            // in onPurchasesUpdated.
            if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.PayFail(launch.getResponseCode(), launch.getDebugMessage());
            }
        });
    }

    /**
     * Billing's purchase listener for every client built in connect; it answers whichever listener
     * CheckNoPayOrder stored last.
     */
    private static void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        SfIsPayOrderListener listener = payListener;
        // Before any CheckNoPayOrder, or after Destroy, updates are ignored.
        if (listener == null) {
            return;
        }
        // Cancels and errors, such as USER_CANCELED, go to PayFail with billing's code.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            listener.PayFail(result.getResponseCode(), result.getDebugMessage());
            return;
        }
        // Copied to locals so the consume callbacks below keep this update's values even if a new
        // CheckNoPayOrder changes the fields meanwhile.
        String goodsId = payGoodsId;
        ProductDetails details = payProduct;
        for (Purchase purchase : purchases) {
            // A pending purchase is reported as a failure and left alone; the other purchases in
            // the same update still go through.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                listener.PayFail("Purchase pending: " + purchase.getOrderId());
                continue;
            }
            // Same consume-then-report order as for unfinished orders, with PaySucceed in place of
            // BePayAndReward.
            consume(purchase, listener, () -> {
                if (goodsId != null) {
                    listener.PaySucceedWithGoods(purchase.getOrderId(), details.getName(), amount(details), details.getProductId(), PAY_METHOD, purchase.getPurchaseToken(), goodsId);
                } else {
                    listener.PaySucceed(details.getName(), details.getFormattedPrice(), amount(details), details.getProductId(), PAY_METHOD, purchase.getPurchaseToken());
                }
            });
        }
    }

    /** Uses up a delivered purchase so it can be bought again, then runs onConsumed. */
    private static void consume(Purchase purchase, SfIsPayOrderListener listener, Runnable onConsumed) {
        // A consumed purchase no longer comes back from queryPurchasesAsync, so the next scan does
        // not deliver it again.
        billingClient.consumeAsync(purchase.getPurchaseToken(), (result, token) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                onConsumed.run();
            } else {
                listener.PayFail(result.getResponseCode(), result.getDebugMessage());
            }
        });
    }

    /**
     * Answers the owned, already delivered purchases as true,"id1,id2".
     */
    public static void ResumePayData(Activity activity, String resumePayDataFunction, PayResumeListener listener) {
        // A setup failure reaches onFailed with billing's debug message, like a failed query.
        connect(activity, () -> billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onFailed(result.getDebugMessage());
                return;
            }
            List<String> restored = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // Unacknowledged purchases are left out here; CheckNoPayOrder settles those.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                    restored.addAll(purchase.getProducts());
                }
            }
            // For example, owned products coins and vip give true,"coins,vip", and nothing owned
            // gives true,"".
            listener.onSucceed("true,\"" + TextUtils.join(",", restored) + "\"");
        }), result -> listener.onFailed(result.getDebugMessage()));
    }

    /**
     * Answers the store's formatted price and its currency code, for example "$0.99" and "USD"; an
     * unknown id or a failed setup goes to onFailed.
     */
    public static void getPrice(Activity activity, String productId, GetPriceListener listener) {
        connect(activity, () -> productDetails(productId, details -> {
            if (details == null) {
                listener.onFailed("Unknown product: " + productId);
            } else {
                listener.onSucceed(productId, details.getFormattedPrice(), details.getPriceCurrencyCode());
            }
        }), result -> listener.onFailed(result.getDebugMessage()));
    }

    /**
     * Reports a completed purchase to Firebase Analytics and, when this native layer sends the
     * purchase event itself, to Adjust.
     */
    public static void sendPurchaseEvent2(Activity activity, String orderId, float amount, String currency, String developerPayload, int quantity, boolean isSub) {
        Bundle bundle = new Bundle();
        bundle.putString("transaction_id", orderId);
        bundle.putDouble("value", amount);
        bundle.putString("currency", currency);
        bundle.putLong("quantity", quantity);
        bundle.putString("developer_payload", developerPayload);
        bundle.putBoolean("subscription", isSub);
        FirebaseAnalytics.getInstance(activity).logEvent("purchase", bundle);
        // This is Adjust's event token from AdjustConfig, not a billing purchase token.
        String token = PlatformManager.adjustConfig.purchaseToken;
        // Sent only when the native layer is set to send it and a token is set; otherwise only
        // Firebase gets the purchase.
        if (PlatformManager.adjustConfig.IsNativeSendAdjust && !TextUtils.isEmpty(token)) {
            AdjustEvent event = new AdjustEvent(token);
            event.setRevenue(amount, currency);
            event.setOrderId(orderId);
            event.addCallbackParameter("developer_payload", developerPayload);
            event.addCallbackParameter("quantity", String.valueOf(quantity));
            event.addCallbackParameter("subscription", String.valueOf(isSub));
            Adjust.trackEvent(event);
        }
    }

    /** Ends the billing connection. */
    public static void Destroy() {
        // Ending the connection and clearing the field makes the next call build and connect a new
        // client.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        // Later purchase updates are dropped; the goods id and product details stay until the next
        // call sets them.
        payListener = null;
    }
}
