/*
 * Success, failure and close callbacks; FirebaseRevenuePostListener uses them to learn how a post
 * went.
 */
package com.zallavel.lib_commons;

public interface SfAdInitListener {
    void onSucceed();

    void onFailed(String msg);

    void onClose();
}
