/*
 * Reward video callbacks; onGetRevenue passes the revenue as a string, not a number.
 */
package com.zallavel.lib_commons;

public interface SfRewardVideoListener {
    void onVideoAdLoaded();

    void onVideoAdFailed(String msg);

    void onVideoAdShow();

    void onVideoAdSkip();

    void onVideoAdReward();

    void onGetRevenue(String revenue);
}
