/*
 * Receives getPrice's answer: a formatted price and a currency code, or a failure message.
 */
package com.zallavel.lib_commons;

public interface GetPriceListener {
    void onSucceed(String productId, String price, String currencyCode);

    void onFailed(String msg);
}
