/*
 * Tests Play purchases through GooglePayManager against the PlayStore test double: failed and
 * cancelled purchases, paid purchases, a scan of orders left unfinished, restoring purchases and
 * price lookup. The listener writes each answer as one line into answers, with arguments joined by
 * commas. A purchase started with a goods id answers through the WithGoods callbacks, and one
 * started without it through the plain callbacks.
 */
package com.zallavel.googlePlay;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.GameTestBase;
import com.zallavel.lib_commons.GetPriceListener;
import com.zallavel.lib_commons.PayResumeListener;
import com.zallavel.lib_commons.SfIsPayOrderListener;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GooglePayManagerTest extends GameTestBase {
    /**
     * The answers of one test in arrival order; tests whose callback order is not certain sort
     * them first.
     */
    private final List<String> answers = new ArrayList<>();

    /** Records each answer as "method arg,arg,...". */
    private final SfIsPayOrderListener listener = new SfIsPayOrderListener() {
        @Override
        public void BePayNotReward(String a, String b, String c, String d, String e, String f) {
            answers.add("BePayNotReward " + String.join(",", a, b, c, d, e, f));
        }

        @Override
        public void BePayNotRewardWithGoods(String a, String b, String c, String d, String e, String f, String g) {
            answers.add("BePayNotRewardWithGoods " + String.join(",", a, b, c, d, e, f, g));
        }

        @Override
        public void PaySucceed(String a, String b, float money, String c, String d, String e) {
            // String.valueOf turns the float 0.99f into "0.99", so the asserted text does not
            // depend on formatting.
            answers.add("PaySucceed " + String.join(",", a, b, String.valueOf(money), c, d, e));
        }

        @Override
        public void PaySucceedWithGoods(String a, String b, float money, String c, String d, String e, String f) {
            answers.add("PaySucceedWithGoods " + String.join(",", a, b, String.valueOf(money), c, d, e, f));
        }

        @Override
        public void PayFail(String msg) {
            answers.add("PayFail " + msg);
        }

        @Override
        public void PayFail(int code, String msg) {
            answers.add("PayFail " + code + "," + msg);
        }

        @Override
        public void BePayAndReward(String a, String b, float money, String c, String d, String e) {
            answers.add("BePayAndReward " + String.join(",", a, b, String.valueOf(money), c, d, e));
        }

        @Override
        public void BePayAndRewardWithGoods(String a, String b, float money, String c, String d, String e, String f) {
            answers.add("BePayAndRewardWithGoods " + String.join(",", a, b, String.valueOf(money), c, d, e, f));
        }
    };

    @Before
    public void stockTheStore() {
        // Both products are stocked before each test, so "gems" is always an unknown product.
        PlayStore.addProduct("coins", "100 Coins", "$0.99", 990_000, "USD");
        PlayStore.addProduct("vip", "VIP", "$4.99", 4_990_000, "USD");
    }

    private void buy(String goodsId) {
        // A null goodsId gives the plain callback forms, and "g7" gives the WithGoods forms, which
        // carry the goods id last.
        GooglePayManager.CheckNoPayOrder(activity, 1, 0.99, "coins", "null", goodsId, listener);
        settle(50);
    }

    @Test
    public void anUnpaidPurchaseFailsWithItsCodeAndACancelWithOne() {
        // The codes are Play Billing response codes. With no flow result set, the purchase ends
        // unpaid with 6 (ERROR). USER_CANCELED gives 1, and an unknown product gives 4
        // (ITEM_UNAVAILABLE). None of the three leaves an owned purchase.
        buy(null);
        PlayStore.setNextFlowResult(BillingResponseCode.USER_CANCELED);
        buy(null);
        // This overload takes no goods id.
        GooglePayManager.CheckNoPayOrder(activity, 1, 0.99, "gems", "null", listener);
        settle(50);
        assertEquals(Arrays.asList("PayFail 6,Payment was not completed", "PayFail 1,User canceled",
                "PayFail 4,Unknown product: gems"), answers);
        assertEquals(0, PlayStore.ownedPurchases().size());
    }

    @Test
    public void billingUnavailableFails() {
        // 3 is BILLING_UNAVAILABLE.
        PlayStore.setAvailable(false);
        buy(null);
        assertEquals(Arrays.asList("PayFail 3,Billing is unavailable on this device"), answers);
    }

    @Test
    public void aPaidPurchaseSucceedsInBothFormsAndIsConsumed() {
        PlayStore.setNextFlowResult(BillingResponseCode.OK);
        buy(null);
        PlayStore.setNextFlowResult(BillingResponseCode.OK);
        buy("g7");
        // Purchase tokens end in varying digits, which the regex removes before comparing. The
        // plain form carries title, price text, amount, product, store name and token.
        assertEquals("PaySucceed 100 Coins,$0.99,0.99,coins,GooglePlay,token-", answers.get(0).replaceAll("token-\\d+", "token-"));
        // The WithGoods success starts with the order id and drops the price text, then adds the
        // goods id last.
        assertEquals("PaySucceedWithGoods GPA.0000-,100 Coins,0.99,coins,GooglePlay,token-,g7",
                answers.get(1).replaceAll("(GPA.0000-|token-)\\d+", "$1"));
        // Both paid purchases were consumed, so nothing is left owned.
        assertEquals(0, PlayStore.ownedPurchases().size());
    }

    @Test
    public void theScanDeliversUnfinishedOrdersInBothForms() {
        // The flag marks a purchase as already delivered. The "checkPay" scan with a null activity
        // rewards and consumes the undelivered coins purchase, and only reports the delivered vip
        // purchase, which stays owned.
        Purchase unrewarded = PlayStore.addOwnedPurchase("coins", false);
        Purchase delivered = PlayStore.addOwnedPurchase("vip", true);
        GooglePayManager.CheckNoPayOrder(null, 1, 0.11, "checkPay", "null", listener);
        settle(50);
        assertEquals(Arrays.asList(
                "BePayAndReward 100 Coins,$0.99,0.99,coins,GooglePlay," + unrewarded.getPurchaseToken(),
                "BePayNotReward VIP,$4.99,4.99,vip,GooglePlay," + delivered.getPurchaseToken()), sorted(answers));
        assertEquals(Arrays.asList(delivered), PlayStore.ownedPurchases());

        answers.clear();
        Purchase second = PlayStore.addOwnedPurchase("coins", false);
        GooglePayManager.CheckNoPayOrder(null, 1, 0.11, "checkPay", "null", "g7", listener);
        settle(50);
        // Unlike the success form, BePayNotRewardWithGoods keeps the price text and has no token.
        assertEquals(Arrays.asList(
                "BePayAndRewardWithGoods " + second.getOrderId() + ",100 Coins,0.99,coins,GooglePlay," + second.getPurchaseToken() + ",g7",
                "BePayNotRewardWithGoods " + delivered.getOrderId() + ",VIP,$4.99,4.99,vip,GooglePlay,g7"), sorted(answers));
    }

    /**
     * A null comparator sorts by natural String order, and the copy leaves answers as it is.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }

    @Test
    public void restoreAnswersTheDeliveredPurchasesAndPriceAnUnknownProductFails() {
        PlayStore.addOwnedPurchase("vip", true);
        // The restore answers with true and the JSON-quoted ids of the delivered purchases, here
        // "vip". The expected list has the restore first, then the two prices in call order.
        GooglePayManager.ResumePayData(activity, "Game.OnResume", new PayResumeListener() {
            @Override
            public void onSucceed(String msg) {
                answers.add("restored " + msg);
            }

            @Override
            public void onFailed(String msg) {
                answers.add("restore failed " + msg);
            }
        });
        GetPriceListener price = new GetPriceListener() {
            @Override
            public void onSucceed(String productId, String price, String currencyCode) {
                answers.add("price " + productId + "," + price + "," + currencyCode);
            }

            @Override
            public void onFailed(String msg) {
                answers.add("price failed " + msg);
            }
        };
        GooglePayManager.getPrice(activity, "vip", price);
        GooglePayManager.getPrice(activity, "gems", price);
        settle(50);
        assertEquals(Arrays.asList("restored true,\"vip\"", "price vip,$4.99,USD", "price failed Unknown product: gems"), answers);
    }
}
