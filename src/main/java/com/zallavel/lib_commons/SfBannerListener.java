/*
 * Banner lifecycle callbacks; only a failure carries data, a message.
 */
package com.zallavel.lib_commons;

public interface SfBannerListener {
    void onBannerLoaded();

    void onBannerFailed(String msg);

    void onBannerHidden();

    void onBannerDisplay();

    void onBannerClicked();

    void onBannerClosed();
}
