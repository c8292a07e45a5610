/*
 * Passes each of the six banner events straight through to the SfBannerListener given at
 * construction: loaded, failed with its error text, hidden, displayed, clicked and closed.
 */
package com.zallavel.ad.manager;

import com.zallavel.lib_commons.SfBannerListener;

public final class BannerListenerWrapper implements SfBannerListener {
    public final SfBannerListener delegate;

    /**
     * The delegate is stored without a null check, so a null here only surfaces as a
     * NullPointerException on the first banner event.
     */
    public BannerListenerWrapper(SfBannerListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onBannerLoaded() {
        delegate.onBannerLoaded();
    }

    @Override
    public void onBannerFailed(String error) {
        delegate.onBannerFailed(error);
    }

    @Override
    public void onBannerHidden() {
        delegate.onBannerHidden();
    }

    @Override
    public void onBannerDisplay() {
        delegate.onBannerDisplay();
    }

    @Override
    public void onBannerClicked() {
        delegate.onBannerClicked();
    }

    @Override
    public void onBannerClosed() {
        delegate.onBannerClosed();
    }
}
