/*
 * Interstitial callbacks for load, display, hide and click; only onFailed and onAdDisplayFailed
 * carry a message.
 */
package com.zallavel.lib_commons;

public interface SfInsertAdListener {
    void onSucceed();

    void onFailed(String msg);

    void onAdLoaded();

    void onAdLoadFailed();

    void onAdDisplayed();

    void onAdHidden();

    void onAdClicked();

    void onAdDisplayFailed(String msg);
}
